/*
 * Builds CallCase objects that each run one exchange over a Client: a one-way message that waits
 * only for a confirmation, a query that returns the peer's reply, and a lookup of the authorized
 * user, plus BroadcastHandler objects with fixed answers. Each exchange opens a Call with
 * client.newCall, sends, listens, and hands the Call back with client.finishCall. Message and
 * query exchanges retry once on the same Call after client.restartCall, while the timed variants
 * rethrow an OmeaIOTimeoutException at once instead of retrying.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;

public class CallCases
{
    //------------------------------------------------------------------------------------------------------------------
    // Silent message
    //
    public static CallCase message(final Client client, final String service, final Object message) {
        // Both variants return null, since a silent message has no payload to hand back; success
        // means only that no error was thrown.
        return new CallCase() {
            public Object call() throws OmeaException {
                Call call = client.newCall(service);

                try {
                    call.say(message);
                    CallParts.listenForConfirmationOrError(call);
                } catch (OmeaIOException e) {
                    // The retry runs inside the catch block, so a second failure is not caught
                    // again and propagates to the caller after the finally block runs.
                    client.restartCall(call);

                    call.say(message);
                    CallParts.listenForConfirmationOrError(call);
                } finally {
                    // The finally covers both attempts, so the Call is finished once whether the
                    // first try, the retry or neither succeeds.
                    client.finishCall(call);
                }

                return null;
            }

            public Object call(TimePeriod timeout) throws OmeaException {
                Call call = client.newCall(service, timeout);

                try {
                    call.say(message);
                    // The listen timeout is applied after sending, so it bounds only the wait for
                    // the confirmation.
                    call.setListenTimeout(timeout);
                    CallParts.listenForConfirmationOrError(call);
                } catch (OmeaIOTimeoutException ex) {
                    // Caught ahead of the broader OmeaIOException so a timed-out exchange is
                    // rethrown rather than repeated.
                    throw ex;
                } catch (OmeaIOException e) {
                    client.restartCall(call);

                    call.say(message);
                    // Set again on the restarted Call before listening, in the same order as the
                    // first attempt.
                    call.setListenTimeout(timeout);
                    CallParts.listenForConfirmationOrError(call);
                } finally {
                    client.finishCall(call);
                }

                return null;
            }
        };
    }


    //------------------------------------------------------------------------------------------------------------------
    // Replied message
    //
    public static CallCase query(final Client client, final String service, final Object query) {
        return new CallCase() {
            public Object call() throws OmeaException {
                Call call = client.newCall(service);

                try {
                    call.say(query);
                    // The finally still runs after listenTo returns, so the Call is finished
                    // before the reply reaches the caller.
                    return call.listenTo();
                } catch (OmeaIOTimeoutException ex) {
                    throw ex;
                } catch (OmeaException e) {
                    client.restartCall(call);

                    call.say(query);
                    return call.listenTo();
                } finally {
                    client.finishCall(call);
                }
            }

            public Object call(TimePeriod timeout) throws OmeaException {
                Call call = client.newCall(service, timeout);

                try {
                    // Here the listen timeout is set before sending, unlike the timed message
                    // case.
                    call.setListenTimeout(timeout);
                    call.say(query);
                    return call.listenTo();
                } catch (OmeaIOTimeoutException ex) {
                    throw ex;
                } catch (OmeaException e) {
                    client.restartCall(call);

                    call.setListenTimeout(timeout);
                    call.say(query);
                    return call.listenTo();
                } finally {
                    client.finishCall(call);
                }
            }
        };
    }


    //------------------------------------------------------------------------------------------------------------------
    // Authorized user retrieval
    public static CallCase getAuthorizedUser(final Client client) {
        return new CallCase() {
            public Object call() throws OmeaException {
                // no restart on failure here
                Call call = client.newCall("");

                // No finally here: finishCall is reached only when getAuthorizedUser returns, and
                // an exception propagates straight out.
                User user = call.getAuthorizedUser();

                client.finishCall(call);

                return user;
            }

            public Object call(TimePeriod timeout) throws OmeaException {
                // no restart on failure here
                Call call = client.newCall("", timeout);

                User user = call.getAuthorizedUser();

                client.finishCall(call);

                return user;
            }
        };

    }

    //------------------------------------------------------------------------------------------------------------------
    // Broadcast creation
    //
    public static final BroadcastHandler createGenericHandler(final boolean acceptAnonymous, final boolean acceptUsers) {
        // The handler ignores the message and the user and answers with the two flags captured at
        // creation.
        return new BroadcastHandler() {
            public boolean sendToAnonymous(Object message) {
                return acceptAnonymous;
            }

            public boolean sendToUser(User user, Object message) {
                return acceptUsers;
            }
        };
    }

    /**
     * Shared handler that accepts both anonymous and user recipients.
     */
    public static final BroadcastHandler ALL = createGenericHandler(true, true);


}
