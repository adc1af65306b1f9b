package renlera.impl.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrCsrf;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.http.ArmrHttpInputValidation;
import renlera.api.http.ArmrOpenRedirect;
import renlera.api.http.ArmrXss;
import renlera.impl.core.ArmrActionableRuleBase;
import renlera.impl.core.ArmrActionableRuleBuilder;
import renlera.utils.ObjectUtils;

public class ArmrHttpRuleBuilder extends ArmrActionableRuleBuilder<ArmrHttp, ArmrHttpRuleBuilder> {

    private ArmrHttpFeaturePattern feature;
    private ArmrList uriValues = ArmrList.EMPTY;
    private ArmrList dataInputs = ArmrList.EMPTY;
    private ArmrList configMap = ArmrList.EMPTY;
    private ArmrConstant csrfAlgorithm;
    private ArmrHttpInputValidation inputValidation;
    private ArmrHttpInjectionType injectionType;

    public ArmrHttpRuleBuilder addSecurityFeature(ArmrHttpFeaturePattern feature) {
        this.feature = feature;
        return this;
    }

    public ArmrHttpRuleBuilder addUriValues(ArmrList uriValues) {
        this.uriValues = uriValues;
        return this;
    }

    public ArmrHttpRuleBuilder addDataInputs(ArmrList dataInputs) {
        this.dataInputs = dataInputs;
        return this;
    }

    /**
     * The options of the xss, csrf or open-redirect feature.
     */
    public ArmrHttpRuleBuilder addConfigMap(ArmrList configMap) {
        this.configMap = configMap;
        return this;
    }

    public ArmrHttpRuleBuilder addCsrfAlgorithm(ArmrConstant csrfAlgorithm) {
        this.csrfAlgorithm = csrfAlgorithm;
        return this;
    }

    public ArmrHttpRuleBuilder addInputValidation(ArmrHttpInputValidation inputValidation) {
        this.inputValidation = inputValidation;
        return this;
    }

    public ArmrHttpRuleBuilder addInjectionType(ArmrHttpInjectionType injectionType) {
        this.injectionType = injectionType;
        return this;
    }

    @Override
    public ArmrHttp createArmrRule(ArmrString appName) {
        return new ArmrHttpImpl(appName, ruleName, action, targetOSList, this);
    }

    private static final class ArmrHttpImpl extends ArmrActionableRuleBase implements ArmrHttp {
        private final ArmrHttpFeaturePattern feature;
        private final ArmrList uriValues;
        private final ArmrList dataInputs;
        private final ArmrList configMap;
        private final ArmrConstant csrfAlgorithm;
        private final ArmrHttpInputValidation inputValidation;
        private final ArmrHttpInjectionType injectionType;

        ArmrHttpImpl(ArmrString appName, ArmrString ruleName, ArmrAction action, ArmrList targetOSList,
                     ArmrHttpRuleBuilder builder) {
            super(appName, ruleName, action, targetOSList);
            this.feature = builder.feature;
            this.uriValues = builder.uriValues;
            this.dataInputs = builder.dataInputs;
            this.configMap = builder.configMap;
            this.csrfAlgorithm = builder.csrfAlgorithm;
            this.inputValidation = builder.inputValidation;
            this.injectionType = builder.injectionType;
        }

        @Override
        public ArmrHttpFeaturePattern getSecurityFeature() {
            return feature;
        }

        @Override
        public ArmrList getUriValues() {
            return uriValues;
        }

        @Override
        public ArmrList getDataInputs() {
            return dataInputs;
        }

        @Override
        public ArmrBoolean isOpenRedirect() {
            return ArmrBoolean.valueOf(feature == ArmrHttpFeaturePattern.OPEN_REDIRECT);
        }

        @Override
        public ArmrBoolean isAuthenticate() {
            return ArmrBoolean.valueOf(feature == ArmrHttpFeaturePattern.AUTHENTICATE);
        }

        @Override
        public ArmrXss getXssConfiguration() {
            return feature != ArmrHttpFeaturePattern.XSS ? null : new ArmrXss() {
                @Override
                public ArmrList getConfigMap() {
                    return configMap;
                }
            };
        }

        @Override
        public ArmrCsrf getCsrfConfiguration() {
            return feature != ArmrHttpFeaturePattern.CSRF ? null : new ArmrCsrf() {
                @Override
                public ArmrConstant getAlgorithm() {
                    return csrfAlgorithm;
                }

                @Override
                public ArmrList getConfigMap() {
                    return configMap;
                }
            };
        }

        @Override
        public ArmrOpenRedirect getOpenRedirectConfiguration() {
            return feature != ArmrHttpFeaturePattern.OPEN_REDIRECT ? null : new ArmrOpenRedirect() {
                @Override
                public ArmrList getConfigMap() {
                    return configMap;
                }
            };
        }

        @Override
        public ArmrHttpInputValidation getInputValidation() {
            return inputValidation;
        }

        @Override
        public ArmrHttpInjectionType getInjectionType() {
            return injectionType;
        }

        @Override
        public ArmrRuleType getRuleType() {
            return ArmrRuleType.HTTP;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            ArmrHttpImpl that = (ArmrHttpImpl) o;
            return feature == that.feature && uriValues.equals(that.uriValues) && dataInputs.equals(that.dataInputs)
                    && configMap.equals(that.configMap) && ObjectUtils.equals(csrfAlgorithm, that.csrfAlgorithm)
                    && ObjectUtils.equals(inputValidation, that.inputValidation)
                    && ObjectUtils.equals(injectionType, that.injectionType);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(super.hashCode(), feature, uriValues, dataInputs, configMap, csrfAlgorithm,
                    inputValidation, injectionType);
        }
    }
}
