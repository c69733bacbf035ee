/*
 * Wraps Hutool's blank check: true for null, empty or whitespace-only strings.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具
 */
public class StringUtil {

	public static boolean isBlank(String str) {
		return StrUtil.isBlank(str);
	}
}
