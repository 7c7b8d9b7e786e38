/*
 * Extends Spring's placeholder configurer so every bean definition string value is first decoded
 * by StringCoder and only then has its placeholders resolved. processProperties sends each value
 * into the overridden parseStringValue, which decodes it and hands it to the superclass
 * resolution. That resolution asks resolvePlaceholder for each placeholder name, where custom
 * password placeholders can yield a decrypted value.
 */
package com.torrotro.deployit.spring;

import com.torrotro.deployit.conversion.StringCoder;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.deployit.util.PasswordUtil;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.util.StringUtils;

public class DecodingPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

    /**
     * Resolves bean values through parseStringValue, which the configurer's own resolver no longer
     * calls.
     */
    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props) {
        // A fresh visited set for each value keeps placeholder cycle tracking separate from one
        // value to the next.
        doProcessProperties(beanFactoryToProcess, strVal -> parseStringValue(strVal, props, new HashSet()));
    }

    /**
     * Decodes the property value with {@link StringCoder} before resolving its placeholders.
     */
    @Override
    protected String parseStringValue(String strVal, Properties props, Set visitedPlaceholders) throws BeanDefinitionStoreException {
        String decodedString = StringCoder.decode(strVal);
        // Logs only when decoding changed the value, and the text logged is the raw encoded form,
        // not the decoded result.
        if (logger.isDebugEnabled() && !strVal.equals(decodedString)) {
            logger.debug("Decoded property value: " + strVal);
        }

        return super.parseStringValue(decodedString, props, visitedPlaceholders);
    }

    /**
     * Decrypts only when PasswordUtil marks the name as a custom password and its property is
     * non-empty and decryptable. Every other case uses the standard lookup, which honours
     * systemPropertiesMode.
     */
    protected String resolvePlaceholder(String placeholder, Properties props, int systemPropertiesMode) {
        if(PasswordUtil.isCustomPassword(placeholder)) {
            String value = props.getProperty(placeholder);
            if(!StringUtils.isEmpty(value) && PasswordEncrypter.getInstance().isEncodedAndDecryptable(value)) {
                return PasswordEncrypter.getInstance().decrypt(value);
            } else {
                return super.resolvePlaceholder(placeholder, props, systemPropertiesMode);
            }
        } else {
            return super.resolvePlaceholder(placeholder, props, systemPropertiesMode);
        }
    }

    
    private static final Logger logger = LoggerFactory.getLogger(DecodingPropertyPlaceholderConfigurer.class);
}
