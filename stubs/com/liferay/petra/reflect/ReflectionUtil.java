/*
 * Stand-in for petra's ReflectionUtil, whose static initializer reads Field.modifiers, hidden
 * since JDK 12: the members the kernel calls.
 */
package com.liferay.petra.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtil {

	public static Object arrayClone(Object array) {
		int length = Array.getLength(array);

		Object clone = Array.newInstance(array.getClass().getComponentType(), length);

		System.arraycopy(array, 0, clone, 0, length);

		return clone;
	}

	public static Field getDeclaredField(Class<?> clazz, String name) throws Exception {
		return _accessible(clazz.getDeclaredField(name));
	}

	public static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes)
		throws Exception {

		return _accessible(clazz.getDeclaredMethod(name, parameterTypes));
	}

	public static <T> T throwException(Throwable throwable) {
		return ReflectionUtil.<T, RuntimeException>_throw(throwable);
	}

	/**
	 * Here the field is only made accessible and its final modifier stays set, unlike petra's,
	 * which clears the FINAL bit.
	 */
	public static Field unfinalField(Field field) {
		return _accessible(field);
	}

	private static <T extends AccessibleObject> T _accessible(T accessibleObject) {
		accessibleObject.setAccessible(true);

		return accessibleObject;
	}

	@SuppressWarnings("unchecked")
	private static <T, E extends Throwable> T _throw(Throwable throwable) throws E {
		throw (E)throwable;
	}

}
