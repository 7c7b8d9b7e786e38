/*
 * Checks how ServerConfiguration reads from and writes to Properties. The helpers build a set with
 * one "secret-<key>" password for each key in PASSWORD_KEYS, either plain or encrypted. They load
 * it into a new configuration and compare every password getter with those plain values. The tests
 * cover decrypting on load, the dirty flag for plaintext input, encrypting on save and reloading
 * the result, the parsing rules for booleans and ints, the messages isValid prints to System.err,
 * and how the server URL is built.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ServerConfigurationTest {
    /**
     * Encrypts the fixture passwords; the assertions expect ServerConfiguration to decrypt
     * whatever this shared instance produces.
     */
    private static final PasswordEncrypter ENCRYPTER = PasswordEncrypter.getInstance();
    /**
     * Keys whose values are passwords; db.password has no getter of its own and is read back
     * through getCustomPassword, so one custom key travels the same paths as the built-in ones.
     */
    private static final String[] PASSWORD_KEYS = {"admin.password", "keystore.password", "keystore.keypassword", "truststore.password", "repository.keystore.password", "db.password"};

    /**
     * Uses the one-argument load, which the repository-keystore test sets against load(properties,
     * false).
     */
    private static ServerConfiguration load(Properties properties) {
        ServerConfiguration configuration = new ServerConfiguration();
        configuration.load(properties);
        return configuration;
    }

    /**
     * Each value is "secret-" plus its key, e.g. "secret-db.password", so assertPasswords can
     * check each getter from the key name alone; http.port 8080 adds one value that is not a
     * password.
     */
    private static Properties passwords(boolean encrypted) {
        Properties properties = new Properties();
        for (String key : PASSWORD_KEYS) {
            properties.setProperty(key, encrypted ? ENCRYPTER.ensureEncrypted("secret-" + key) : "secret-" + key);
        }
        properties.setProperty("http.port", "8080");
        return properties;
    }

    /**
     * Expects the plain values whether the input was encrypted or not, so it serves the plaintext,
     * encrypted and reloaded cases alike.
     */
    private static void assertPasswords(ServerConfiguration configuration) {
        assertEquals(8080, configuration.getHttpPort());
        assertEquals("secret-admin.password", configuration.getAdminPassword());
        assertEquals("secret-keystore.password", configuration.getKeyStorePassword());
        assertEquals("secret-keystore.keypassword", configuration.getKeyStoreKeyPassword());
        assertEquals("secret-truststore.password", configuration.getTrustStorePassword());
        assertEquals("secret-repository.keystore.password", configuration.getRepositoryKeyStorePassword());
        assertEquals("secret-db.password", configuration.getCustomPassword("db.password"));
    }

    @Test
    public void loadDecryptsPasswordsAndMarksPlaintextDirty() {
        // Encrypted input must come back decrypted, with the configuration neither dirty nor new.
        ServerConfiguration encrypted = load(passwords(true));
        assertPasswords(encrypted);
        assertFalse(encrypted.isDirty());
        assertFalse(encrypted.isNewConfiguration());

        // The same values given in plaintext load identically, but the configuration is then
        // marked dirty.
        ServerConfiguration plaintext = load(passwords(false));
        assertPasswords(plaintext);
        assertTrue(plaintext.isDirty());
    }

    @Test
    public void saveEncryptsEveryPasswordSoThatALoadGivesTheSameValues() {
        Properties properties = passwords(false);
        // SSL, mutual SSL and both store paths are set so the saved set carries store settings
        // too; the reload checks that the truststore path and the secure-cookie flag survive.
        properties.setProperty("ssl", "true");
        properties.setProperty("ssl.mutual", "true");
        properties.setProperty("keystore.path", "keys.jks");
        properties.setProperty("truststore.path", "trust.jks");
        Properties saved = new Properties();
        ServerConfiguration configuration = load(properties);
        configuration.setSecureCookieEnabled(true);
        configuration.save(saved);

        // Every saved password must differ from its plaintext input, which shows save wrote each
        // one encrypted.
        for (String key : PASSWORD_KEYS) {
            assertNotEquals(properties.getProperty(key), saved.getProperty(key));
        }
        ServerConfiguration reloaded = load(saved);
        assertPasswords(reloaded);
        assertEquals("trust.jks", reloaded.getTrustStorePath());
        assertTrue(reloaded.isSecureCookieEnabled());
        // The saved set holds only encrypted passwords, so loading it must not mark the
        // configuration dirty.
        assertFalse(reloaded.isDirty());
    }

    @Test
    public void repositoryKeystorePasswordIsDecryptedByItsOwnEncrypterEvenWithoutEncryptedPasswords() {
        ServerConfiguration configuration = new ServerConfiguration();
        // With false as the second argument the admin password stays in its encrypted form, yet
        // the repository keystore password is still decrypted.
        configuration.load(passwords(true), false);
        assertEquals("secret-repository.keystore.password", configuration.getRepositoryKeyStorePassword());
        assertNotEquals("secret-admin.password", configuration.getAdminPassword());
    }

    @Test
    public void booleansTakeOnlyTrueAndIntsFallBackOnBadText() {
        Properties properties = new Properties();
        // "TRUE" counts as true, so the comparison ignores case, while "yes" gives false.
        properties.setProperty("ssl", "TRUE");
        properties.setProperty("client.session.remember.enabled", "yes");
        // Text that is not a number makes both int settings fall back to their defaults instead of
        // failing the load.
        properties.setProperty("http.port", "abc");
        properties.setProperty("client.session.timeout.minutes", "x");
        ServerConfiguration configuration = load(properties);
        assertTrue(configuration.isSsl());
        assertFalse(configuration.isClientSessionRememberEnabled());
        assertEquals(ServerConfiguration.DEFAULT_HTTP_PORT, configuration.getHttpPort());
        assertEquals(ServerConfiguration.DEFAULT_CLIENT_SESSION_TIMEOUT_MINUTES, configuration.getClientSessionTimeoutMinutes());
    }

    @Test
    public void isValidPrintsEachProblem() {
        ServerConfiguration configuration = new ServerConfiguration();
        // A configuration with only defaults passes validation.
        assertTrue(configuration.isValid());

        // Three separate problems: SSL with no keystore path, a context root without a leading
        // slash, and a maximum thread count equal to the minimum.
        configuration.setSsl(true);
        configuration.setWebContextRoot("deployit");
        configuration.setMaxThreads(configuration.getMinThreads());
        // isValid reports to System.err, so a buffer takes its place and the finally block
        // restores the real stream even if the assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            assertFalse(configuration.isValid());
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("keystore.path must be set."));
        assertTrue(printed.toString().contains("http.context.root should start with a '/'"));
        assertTrue(printed.toString().contains("threads.max is not valid"));
    }

    @Test
    public void serverUrlIsSetOrDerivedAndEndsInASlash() throws Exception {
        ServerConfiguration configuration = new ServerConfiguration();
        configuration.setSsl(true);
        configuration.setHttpPort(8443);
        configuration.setWebContextRoot("/deployit");
        assertEquals("https://" + InetAddress.getLocalHost().getHostName() + ":8443/deployit/", configuration.getServerUrl());

        // An explicit URL wins over the derived one and still gets a trailing slash.
        configuration.setServerUrl("http://deploy.example.com/app");
        assertEquals("http://deploy.example.com/app/", configuration.getServerUrl());
    }
}
