package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * This class contains various utilities for server side programmers
 */
public class ServerUtils {

	/**
	 * Wraps specified service agent and make it reply with an error if
	 * authenticated user is not an instance of checked class
	 */
	public static ServiceAgent checkUserClass(final Class clazz, ServiceAgent agent) {
		// clazz must be User or a subtype, checked only when assertions are enabled.
		assert User.class.isAssignableFrom(clazz);

		return new DedicatedServiceAgent(agent) {
			public void handleCall(Object request, Call call) throws OmeaException {
				// isInstance is false for null, so anonymous callers are refused. The error is
				// sent as a reply, not thrown.
				if (clazz.isInstance(call.getAuthorizedUser())) {
					super.handleCall(request, call);
				} else {
					call.say(new OmeaException("You have no rights to request that"));
				}
			};
		};
	}

	/**
	 * The value is per thread. It reads null on any thread that never called setUser, such as the
	 * dispatcher thread.
	 */
	private static final ThreadLocal users = new ThreadLocal();

	/**
	 * Sets authenticated user for current server call processing thread
	 */
	public static void setUser(User user) {
		users.set(user);
	}

	/**
	 * Returns authenticated user for current server call processing thread
	 */
	public static User getUser() {
		return (User) users.get();
	}
}
