<%@ include file="/configuration.jsp" %>
