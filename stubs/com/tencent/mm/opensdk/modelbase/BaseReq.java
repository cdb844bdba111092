// Stand-in for the WeChat OpenSDK: see WXAPIFactory.
package com.tencent.mm.opensdk.modelbase;

import java.lang.reflect.Field;

/**
 * Unlike OpenSDK's BaseReq, declares no abstract getType.
 */
public abstract class BaseReq {
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(getClass().getSimpleName());
		for (Field field : getClass().getFields()) {
			try {
				text.append(' ').append(field.getName()).append('=').append(field.get(this));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return text.toString();
	}
}
