package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;

import java.util.HashMap;

/**
 * The dispatcher's receiver for one protocol category: a message names, as "proto", the
 * implementation registered under that name, which the category's handle or call then invokes.
 */
abstract class ProtocolReceiver<T> implements CISApiDispatcher.CISApiProtocol {
	private final String m_tag;
	private final HashMap<String, T> m_impls = new HashMap<>();

	ProtocolReceiver(String tag) {
		m_tag = tag;
	}

	abstract void handle(T impl, String name, CISApiDispatcher.CISApiMessage msg);

	abstract CISApiDispatcher.CISApiMessage call(T impl, String name);

	void register(String name, T impl) {
		m_impls.put(name, impl);
		CISApiDispatcher.RegistReceiver(m_tag, this);
	}

	private T impl(CISApiDispatcher.CISApiMessage msg) {
		T impl = m_impls.get(msg.properties.get("proto"));
		if (impl == null)
			CISApplication.LogE(m_tag, "no implementation registered as " + msg.properties.get("proto"));
		return impl;
	}

	@Override
	public CISApiDispatcher.CISApiMessage processMessageCall(String aTag, CISApiDispatcher.CISApiMessage aMsg) {
		T impl = impl(aMsg);
		return impl == null ? null : call(impl, aMsg.name);
	}

	@Override
	public void processMessage(String name, CISApiDispatcher.CISApiMessage msg) {
		T impl = impl(msg);
		if (impl != null)
			handle(impl, name, msg);
	}

	/** A message of this category with the given keys and values, in pairs. */
	CISApiDispatcher.CISApiMessage message(String name, Object... keysAndValues) {
		CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(m_tag, name);
		for (int i = 0; i < keysAndValues.length; i += 2)
			msg.putProperty((String) keysAndValues[i], keysAndValues[i + 1]);
		return msg;
	}

	void send(String name, Object... keysAndValues) {
		CISApiDispatcher.SendMessage(message(name, keysAndValues));
	}
}
