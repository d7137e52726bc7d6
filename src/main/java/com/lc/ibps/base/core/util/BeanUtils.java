/*
 * Static helpers for emptiness checks across text, collections, maps and arrays.
 * copyNotNullProperties uses Spring's BeanWrapper to copy readable, non-null properties onto
 * writable properties of the same name.
 */
package com.lc.ibps.base.core.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.util.ClassUtils;

/** 对象判空与属性复制。 */
public final class BeanUtils {

	private BeanUtils() {
	}

	/** null、空白文本、空数组、空集合、空 Map 为空。 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			// Whitespace-only text counts as empty: "  " is empty, but " a " is not.
			return obj.toString().trim().isEmpty();
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		// Any other object, including 0, false or a bean with no fields set, is not empty.
		return false;
	}

	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}

	/** 把 orig 中不为 null 的同名属性复制到 dest。 */
	public static void copyNotNullProperties(Object dest, Object orig) {
		if (dest == null || orig == null) {
			return;
		}
		BeanWrapper from = PropertyAccessorFactory.forBeanPropertyAccess(orig);
		BeanWrapper to = PropertyAccessorFactory.forBeanPropertyAccess(dest);
		for (PropertyDescriptor pd : from.getPropertyDescriptors()) {
			String name = pd.getName();
			// Skips properties the source can't read and names the target can't write, such as
			// class, which has no setter.
			if (pd.getReadMethod() == null || !to.isWritableProperty(name)) {
				continue;
			}
			Object value = from.getPropertyValue(name);
			Class<?> type = to.getPropertyType(name);
			// A String is not copied into an Integer property of the same name, which avoids
			// conversion errors. Null source values never overwrite existing target values.
			if (value != null && type != null && ClassUtils.isAssignableValue(type, value)) {
				to.setPropertyValue(name, value);
			}
		}
	}
}
