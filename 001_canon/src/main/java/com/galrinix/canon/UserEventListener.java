/*
 * Forwards platform login and logout events to the single sign-on endpoint: a login sends the
 * user's name and a logout sends null. Any Throwable is logged as an error, so send failures never
 * propagate back into the login service.
 */
package com.galrinix.canon;

import com.canon.meap.service.login.event.UserEvent;

class UserEventListener implements com.canon.meap.service.login.event.UserEventListener {
	private final Sender sender;
	private final Logger logger;

	UserEventListener(Sender sender, Logger logger) {
		this.sender = sender;
		this.logger = logger;
	}

	@Override
	public void login(UserEvent userEvent) {
		String username = userEvent.getLoginContext().getUserName();
		try {
			sender.sendSingleSignOnEvent(username);
		} catch (Throwable e) {
			logger.error("Could not send Single Sign On event", e);
		}
	}

	@Override
	public void logout(UserEvent userEvent) {
		try {
			sender.sendSingleSignOnEvent(null);
		} catch (Throwable e) {
			logger.error("Could not send Single Sign On event", e);
		}
	}
}
