/*
 * Tracks the agent's view of its registration with the controller as a single state value, moved
 * by HTTP outcomes (not found, unauthorized, forbidden), by a successful registration, and by the
 * status reported in a node status response. Callers feed results in through the on* methods and
 * received(), then query the is* predicates to choose the next step, such as registering again or
 * refreshing rules. Entering or leaving DELETED also raises a host event, so some transitions have
 * effects beyond the stored value.
 */
package obnonex.controller;

import obnonex.HostEvents;
import obnonex.controller.messages.ControllerNodeStatus;
import obnonex.safezone.Logger;

class InternalNodeStatus {
    private final Logger logger;

    /**
     * REGISTERED covers a node the controller knows but has not assigned; NEEDS_RULES_UPDATE and
     * ALL_OK both count as assigned in isNodeAssignedToApplication.
     */
    enum InternalStatus {UNKNOWN, UNAUTHORIZED, NEEDS_REGISTRATION, REGISTERED, NEEDS_RULES_UPDATE, ALL_OK, DELETED}
    /**
     * Starts UNKNOWN, so every is* predicate returns false until the first result is recorded.
     */
    private InternalStatus internalState = InternalStatus.UNKNOWN;

    public InternalNodeStatus(Logger logger) {
        this.logger = logger;
    }

    /**
     * Fires onInstanceDeleted on each move into DELETED, even from DELETED itself, and
     * onInstanceUndeleted only when leaving DELETED for another state; the event is raised before
     * the field changes, under the same lock.
     */
    private synchronized void setInternalState(InternalStatus newState) {
        if (InternalStatus.DELETED.equals(newState)) {
            HostEvents.getInstance().onInstanceDeleted();
        } else if (InternalStatus.DELETED.equals(internalState)) {
            HostEvents.getInstance().onInstanceUndeleted();
        }
        this.internalState = newState;
    }

    void onSuccessfulRegistration() {
        setInternalState(InternalStatus.REGISTERED);
    }

    void onNodeStatusResponseNotFound() {
        setInternalState(InternalStatus.NEEDS_REGISTRATION);
    }

    void onNodeStatusResponseUnAuthorized() {
        setInternalState(InternalStatus.UNAUTHORIZED);
    }

    /**
     * A forbidden response moves the node to DELETED and so raises the deleted host event.
     */
    void onNodeStatusResponseForbidden() {
        setInternalState(InternalStatus.DELETED);
    }

    public void received(ControllerNodeStatus controllerNodeStatus) {
        logger.debug("received() internalState : " + internalState);
        logger.debug("received() mcNodeState : " + controllerNodeStatus);
        // NOT_ACKNOWLEDGED and UNASSIGNED both land in REGISTERED; UNKNOWN_STATUS and any unlisted
        // status reset to UNKNOWN, which also leaves DELETED and fires the undeleted event.
        switch (controllerNodeStatus) {
            case UNKNOWN_STATUS:
                setInternalState(InternalStatus.UNKNOWN);
                break;
            case NOT_ACKNOWLEDGED:
                setInternalState(InternalStatus.REGISTERED);
                break;
            case UNASSIGNED:
                setInternalState(InternalStatus.REGISTERED);
                break;
            case RULES_UPDATE_PENDING:
                setInternalState(InternalStatus.NEEDS_RULES_UPDATE);
                break;
            case RULES_IN_SYNC:
                setInternalState(InternalStatus.ALL_OK);
                break;
            default:
                setInternalState(InternalStatus.UNKNOWN);
                break;
        }
    }

    public boolean isUnAuthorized() {
        logger.debug("isUnAuthorized() internalState : " + internalState);
        return internalState.equals(InternalStatus.UNAUTHORIZED);
    }

    public boolean isRegistrationRequired() {
        logger.debug("isRegisterationRequired() internalState : " + internalState);
        return internalState.equals(InternalStatus.NEEDS_REGISTRATION);
    }

    public boolean isNodeAssignedToApplication() {
        logger.debug("isNodeAssignedToApplication() internalState : " + internalState);
        return internalState.equals(InternalStatus.NEEDS_RULES_UPDATE) ||
                internalState.equals(InternalStatus.ALL_OK);
    }

    public boolean isConfigurationRefreshRequired() {
        logger.debug("isConfigurationRefreshRequired() internalState : " + internalState);
        return internalState.equals(InternalStatus.NEEDS_RULES_UPDATE);
    }

    public boolean isNodeDeleted() {
        logger.debug("isNodeDeleted() internalState : " + internalState);
        return internalState.equals(InternalStatus.DELETED);
    }

    InternalStatus getInternalState() {
        return internalState;
    }
}
