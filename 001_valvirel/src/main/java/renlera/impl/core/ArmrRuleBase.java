package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.utils.ObjectUtils;

/**
 * Fields shared by all rules. The app is set by ArmrAppImpl once all rules of the app are built.
 */
public abstract class ArmrRuleBase implements ArmrRule {

    protected static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    private final ArmrString appName;
    private final ArmrString ruleName;
    private final ArmrList targetOSList;
    private ArmrApp app;

    protected ArmrRuleBase(ArmrString appName, ArmrString ruleName, ArmrList targetOSList) {
        this.appName = appName;
        this.ruleName = ruleName;
        this.targetOSList = targetOSList;
    }

    void setApp(ArmrApp app) {
        this.app = app;
    }

    @Override
    public ArmrApp getApp() {
        return app;
    }

    public ArmrString getAppName() {
        return appName;
    }

    @Override
    public ArmrString getRuleName() {
        return ruleName;
    }

    @Override
    public ArmrList getTargetOSList() {
        return targetOSList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArmrRuleBase that = (ArmrRuleBase) o;
        return ObjectUtils.equals(appName, that.appName) && ObjectUtils.equals(ruleName, that.ruleName)
                && ObjectUtils.equals(targetOSList, that.targetOSList);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(appName, ruleName, getRuleType(), targetOSList);
    }

    @Override
    public String toString() {
        return getRuleType() + "(" + (ruleName == null ? "" : ruleName.formatted()) + ")";
    }
}
