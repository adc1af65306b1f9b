package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrVersion;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An app with its required version and rules; it becomes the app of each of its rules.
 */
public class ArmrAppImpl implements ArmrApp {

    private final ArmrString appName;
    private final ArmrVersionImpl version;
    private final ArmrRuleBase[] rules;
    private final ConcurrentHashMap<String, Object> savedValues = new ConcurrentHashMap<>();

    public ArmrAppImpl(ArmrString appName, ArmrVersionImpl version, ArmrRuleBase[] rules) {
        this.appName = appName;
        this.version = version;
        this.rules = rules.clone();
        for (ArmrRuleBase rule : this.rules) {
            rule.setApp(this);
        }
    }

    @Override
    public ArmrString getAppName() {
        return appName;
    }

    @Override
    public ArmrVersion getRequiredVersion() {
        return version;
    }

    @Override
    public ArmrRuleIterator getRuleIterator() {
        return new ArmrRuleIterator() {
            private int next;

            @Override
            public ArmrBoolean hasNext() {
                return ArmrBoolean.valueOf(next < rules.length);
            }

            @Override
            public ArmrRule next() {
                return rules[next++];
            }
        };
    }

    /**
     * A null value removes the key.
     */
    @Override
    public void saveValue(String key, Object value) {
        if (value == null) {
            savedValues.remove(key);
        } else {
            savedValues.put(key, value);
        }
    }

    @Override
    public Object restoreValue(String key) {
        return savedValues.get(key);
    }

    @Override
    public String toString() {
        return "app(" + appName.formatted() + ")";
    }
}
