/*
 * Wraps one ObdCommand from the pires OBD library with a request id and a lifecycle state that
 * starts at NEW in the constructor and changes only through setState.
 */
package com.solnonia.vtlib.vbus.utils.requests;

public class VbusRequest {



    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    /**
     * Nothing here enforces an order of transitions between these states.
     */
    public enum RequestState {
        NEW, RUNNING, FINISHED, EXECUTION_ERROR, QUEUE_ERROR, NOT_SUPPORTED
    }
    private Long requestId;
    private com.github.pires.obd.commands.ObdCommand command;

    public VbusRequest(com.github.pires.obd.commands.ObdCommand command) {
        this.command = command;
        state = RequestState.NEW;
    }

    public com.github.pires.obd.commands.ObdCommand getCommand() {
        return command;
    }

    public void setState(RequestState state) {
        this.state = state;
    }

    private RequestState state;
}
