/*
 * Checks the two Spring helpers. The first test shows DecodingPropertyPlaceholderConfigurer, used
 * as a bean factory post-processor, resolving placeholders, decoding StringCoder-encoded values
 * and decrypting custom passwords while leaving values it cannot decrypt unchanged. The second
 * shows HoconConfigPropertySource answering path lookups in a Spring environment.
 */
package com.torrotro.deployit.spring;

import com.torrotro.deployit.conversion.StringCoder;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.typesafe.config.ConfigFactory;

import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.StandardEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SpringPropertySupportTest {

    @Test
    public void placeholdersAreDecodedAndCustomPasswordsDecrypted() {
        Properties properties = new Properties();
        properties.setProperty("db.url", "jdbc:h2:mem");
        properties.setProperty("db.password", PasswordEncrypter.getInstance().ensureEncrypted("s3cret"));
        // Has the "{aes}" prefix but cannot be decrypted; the test expects this text to pass
        // through unchanged.
        properties.setProperty("ldap.password", "{aes}not-decryptable");
        DecodingPropertyPlaceholderConfigurer configurer = new DecodingPropertyPlaceholderConfigurer();
        configurer.setProperties(properties);

        GenericApplicationContext context = new GenericApplicationContext();
        context.addBeanFactoryPostProcessor(configurer);
        // Each pair gives a bean name and its single String constructor argument; "encoded" holds
        // a StringCoder-encoded placeholder that must be decoded before it resolves to
        // "jdbc:h2:mem/x".
        String[][] beans = {{"url", "${db.url}"}, {"encoded", StringCoder.encode("${db.url}/x")}, {"password", "${db.password}"}, {"raw", "${ldap.password}"}};
        for (String[] bean : beans) {
            RootBeanDefinition definition = new RootBeanDefinition(String.class);
            definition.getConstructorArgumentValues().addGenericArgumentValue(bean[1]);
            context.registerBeanDefinition(bean[0], definition);
        }
        // Refreshing runs the post-processor, so every placeholder is resolved before the String
        // beans are created.
        context.refresh();

        assertEquals("jdbc:h2:mem", context.getBean("url"));
        assertEquals("jdbc:h2:mem/x", context.getBean("encoded"));
        assertEquals("s3cret", context.getBean("password"));
        assertEquals("{aes}not-decryptable", context.getBean("raw"));
    }

    @Test
    public void hoconSourceGivesValuesAndNullForMissingOrInvalidPaths() {
        StandardEnvironment environment = new StandardEnvironment();
        // addFirst puts the HOCON source ahead of the system sources, and "server { port = 8080 }"
        // yields the path server.port.
        environment.getPropertySources().addFirst(new HoconConfigPropertySource("hocon", ConfigFactory.parseString("server { port = 8080 }")));
        assertEquals("8080", environment.getProperty("server.port"));
        assertNull(environment.getProperty("server.host"));
        // "server..port" is not a valid HOCON path; the source must return null rather than throw.
        assertNull(environment.getProperty("server..port"));
    }
}
