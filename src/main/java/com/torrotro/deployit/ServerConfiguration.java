/*
 * Keeps the server's settings in fields, fills them with defaults on construction, overwrites them
 * from a java.util.Properties in load, writes them back in save and checks them in isValid. While
 * loading, each stored password that the encrypter reports as decryptable is replaced by its
 * decrypted value. A non-empty one that is not decryptable raises the dirty flag, which callers
 * read through isDirty before saving again; save passes every password through ensureEncrypted.
 * Property names come from the KEY_ constants, except the password keys, which appear as literals
 * in both load and save. One shared instance lives in a static atomic reference that setInstance
 * fills only once.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.conversion.StringCoder;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.deployit.util.PasswordUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds all configuration of Deployit.
 */
@SuppressWarnings("JavadocReference")
public class ServerConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(ServerConfiguration.class);

    public static final String DEFAULT_WEBCONTENT_PACKAGE = "web";

    public static final String DEFAULT_WEB_CONTEXT_ROOT = "/";

    public static final String DEFAULT_ADMIN_PASSWORD = "admin";

    public static final String DEFAULT_DEPLOYIT_KEYS_KEYSTORE_PASSWORD = "deployit";

    public static final int DEFAULT_HTTP_PORT = 4516;
    public static final int DEFAULT_HTTPS_PORT = 4517;
    public static final int DEFAULT_MAX_THREADS = 150;
    public static final int DEFAULT_MIN_THREADS = 30;
    public static final int DEFAULT_IDLE_TIMEOUT = 30000;
    public static final int DEFAULT_STOP_TIMEOUT = 1000;
    /**
     * Evaluates to 262144; setDefaults installs it, and load falls back to it whenever the buffer
     * key is missing or not an integer.
     */
    public static final int DEFAULT_UPLOAD_FILE_BUFFER_SIZE= 256 * 1024;

    public static final String FILE_URL_PREFIX = "file://";

    public static final String DEFAULT_JCR_REPOSITORY_PATH = "repository";
    public static final String DEFAULT_IMPORTABLE_PACKAGES_PATH = "importablePackages";
    public static final String DEFAULT_HTTP_BIND_ADDRESS = "0.0.0.0";
    public static final int DEFAULT_CLIENT_SESSION_TIMEOUT_MINUTES = 20;
    public static final int DEFAULT_CLIENT_SERVER_POLL_DELAY = 30000;
    /**
     * Comma-separated list of path:METHOD pairs, here three POST entries; load keeps the current
     * value unless the maintenance key is present.
     */
    public static final String DEFAULT_MAINTENANCE_FORBIDDEN_REQUESTS = "deployit/task:POST,deployit/tasks/v2:POST,deployit/control:POST";

    public static final String KEY_USE_SSL = "ssl";
    public static final String KEY_USE_MUTUAL_SSL = "ssl.mutual";
    public static final String KEY_SSL_PROTOCOL = "ssl.protocol";
    public static final String KEY_KEYSTORE_PATH = "keystore.path";
    public static final String KEY_TRUSTSTORE_PATH = "truststore.path";
	public static final String KEY_SECURE_COOKIE_ENABLED = "secure.cookie.enabled";

    public static final String KEY_HTTP_BIND_ADDRESS = "http.bind.address";
    public static final String KEY_HTTP_PORT = "http.port";
    public static final String KEY_HTTP_CONTEXT_ROOT = "http.context.root";
	public static final String KEY_WELCOME_PAGE = "http.welcome.page";

	public static final String KEY_JCR_REPOSITORY_PATH = "jcr.repository.path";
    public static final String KEY_IMPORTABLE_PACKAGES_PATH = "importable.packages.path";
    public static final String KEY_MINIMUM_THREADS = "threads.min";
    public static final String KEY_MAXIMUM_THREADS = "threads.max";

    public static final String KEY_CLIENT_SESSION_TIMEOUT_MINUTES = "client.session.timeout.minutes";
    public static final String KEY_CLIENT_SESSION_REMEMBER_ENABLED = "client.session.remember.enabled";
    public static final String KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES = "client.automatically.map.all.deployables";

    public static final String KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_INITIAL = "client.automatically.map.all.deployables.on.initial";
    public static final String KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_UPDATE = "client.automatically.map.all.deployables.on.update";
    public static final String KEY_SERVER_RESOLVE_APPLICATION_DEPENDENCIES = "server.resolve.application.dependencies";

    public static final String KEY_CLIENT_SERVER_POLL_DELAY = "client.server_poll.delay";

    public static final String KEY_HIDE_INTERNALS = "hide.internals";
    public static final String KEY_SERVER_URL = "server.url";
    public static final String KEY_SERVER_MAPPING_OVERRIDE_DEPLOYED_FIELDS_ON_UPDATE = "server.mapping.override.deployed.fields.on.update";

    public static final String KEY_MAINTENANCE_FORBIDDEN_REQUESTS = "maintenance.forbidden_paths";

    public static final String KEY_UPLOAD_FILE_BUFFER_SIZE = "http.upload.buffer";
    public static final String KEY_HTTP_IDLE_SECONDS = "http.idle.seconds";

    /**
     * These fields are assigned directly by load and read directly by parts of save, bypassing the
     * StringCoder calls made by some getters and setters.
     */
    protected String keyStorePath;
    protected String keyStorePassword;
    protected String keyStoreKeyPassword;
    protected String trustStorePath;
    protected String trustStorePassword;
    private String httpBindAddress = DEFAULT_HTTP_BIND_ADDRESS;
    protected int httpPort = DEFAULT_HTTP_PORT;
    private String webContextRoot = DEFAULT_WEB_CONTEXT_ROOT;
    private String webWelcomePage;
    protected String jcrRepositoryPath;
    protected String importablePackagesPath;
    protected boolean ssl;
    protected boolean mutualSsl;
    protected String sslProtocol;
    protected int minThreads;
    protected String adminPassword;
    /**
     * Raised by load and loadEncryptedPasswords when a password could not be decrypted; nothing in
     * this class clears it again.
     */
    private boolean dirty;
    protected int maxThreads;
    private int clientSessionTimeoutMinutes;
    private boolean clientSessionRememberEnabled = true;
    private boolean hideInternals;
	private String serverUrl;
	private String repositoryKeyStorePassword;
    /**
     * Held in seconds; getHttpIdleTimeoutMillis multiplies by 1000, and load resets it to 30
     * whenever the key is missing or unparsable rather than keeping the current value.
     */
    private Integer httpIdleSeconds = 30;
    private String maintenanceForbiddenRequests = DEFAULT_MAINTENANCE_FORBIDDEN_REQUESTS;
    private int clientServerPollDelay = DEFAULT_CLIENT_SERVER_POLL_DELAY;

    /**
     * Filled in load with every property whose key PasswordUtil.isCustomPassword accepts, keyed by
     * the full property name; entries from an earlier load stay unless the same key overwrites
     * them.
     */
    private Map<String,String> customPasswords = new HashMap<String, String>();
//NB: when adding new option do not forget to update with defaults void setDefaults();

    private boolean newConfiguration;

    /**
     * Process-wide shared configuration, null until setInstance is first called.
     */
    private static final AtomicReference<ServerConfiguration> CONFIG = new AtomicReference<ServerConfiguration>();

    private File configFile;

    /**
     * Used only for the repository keystore password, whereas the other passwords go through
     * PasswordEncrypter.getInstance().
     */
    private PasswordEncrypter defaultEncrypter = new PasswordEncrypter(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY);
    /**
     * These initial values equal the fallbacks load uses for missing keys, so a fresh object and
     * one loaded from empty properties agree on all these flags.
     */
    private boolean clientAutomaticallyMapAllDeployables = true;
    private boolean clientAutomaticallyMapAllDeployablesOnInitial = false;
    private boolean clientAutomaticallyMapAllDeployablesOnUpdate = false;
    private boolean serverResolveApplicationDependencies = true;
    private boolean serverMappingOverrideDeployedFieldsOnUpdate = true;
	private boolean secureCookieEnabled = false;

	private Integer uploadFileBufferSize;

	/**
	 * The defaults installed here, plus the field initialisers, make a never-loaded object pass
	 * isValid while SSL is off: bind address is set, port 4516 > 0, context root "/", min 30 > 0,
	 * max 150 > 30, timeout 20 > -1.
	 */
	public ServerConfiguration() {
        newConfiguration = true;
        setDefaults();
    }

    /**
     * Returns null until setInstance has stored a configuration.
     */
    public static ServerConfiguration getInstance() {
        return CONFIG.get();
    }

    /**
     * compareAndSet against null lets only the first call take effect; later calls, even with a
     * different object, leave the stored instance unchanged and report nothing.
     */
    public static void setInstance(ServerConfiguration deployitConfig) {
        CONFIG.compareAndSet(null, deployitConfig);
    }

    /**
     * Resets nine settings; fields not listed here, such as the SSL settings, web context root,
     * welcome page and boolean flags, keep whatever value they already have.
     */
    public void setDefaults() {
        setJcrRepositoryPath(DEFAULT_JCR_REPOSITORY_PATH);
        setHttpBindAddress(DEFAULT_HTTP_BIND_ADDRESS);
        setHttpPort(DEFAULT_HTTP_PORT);
        setImportablePackagesPath(DEFAULT_IMPORTABLE_PACKAGES_PATH);
        setMinThreads(DEFAULT_MIN_THREADS);
        setMaxThreads(DEFAULT_MAX_THREADS);
        setAdminPassword(DEFAULT_ADMIN_PASSWORD);
        setUploadFileBufferSize(DEFAULT_UPLOAD_FILE_BUFFER_SIZE);
        setClientSessionTimeoutMinutes(DEFAULT_CLIENT_SESSION_TIMEOUT_MINUTES);
    }

    /**
     * Same as load(properties, true), so the admin, keystore, truststore and custom passwords are
     * decrypted as well.
     */
    public void load(Properties properties) {
        load(properties, true);
    }

    /**
     * Each setting is read independently, and a missing key falls back either to the field's
     * current value, to a fixed default, or to null, depending on the line. Booleans become true
     * only for a case-insensitive "true", so "yes" or "1" read as false. The repository keystore
     * password is processed here whatever encryptedPasswords says.
     */
    public void load(Properties properties, boolean encryptedPasswords) {
        ssl = "true".equalsIgnoreCase(properties.getProperty(KEY_USE_SSL, "false"));
        mutualSsl = "true".equalsIgnoreCase(properties.getProperty(KEY_USE_MUTUAL_SSL, "false"));
        // These keys have no fallback, so properties without them clear the field to null rather
        // than keeping a value set earlier.
        sslProtocol = properties.getProperty(KEY_SSL_PROTOCOL);
        keyStorePath = properties.getProperty(KEY_KEYSTORE_PATH);
        keyStorePassword = properties.getProperty("keystore.password");
        keyStoreKeyPassword = properties.getProperty("keystore.keypassword");
        trustStorePath = properties.getProperty(KEY_TRUSTSTORE_PATH);
        trustStorePassword = properties.getProperty("truststore.password");
		repositoryKeyStorePassword = properties.getProperty("repository.keystore.password");
        // Missing keys here keep the current field value, which for a fresh object is the
        // constructor default.
        httpBindAddress = properties.getProperty(KEY_HTTP_BIND_ADDRESS, httpBindAddress);
        httpPort = parseIntSilent(properties, KEY_HTTP_PORT, httpPort);
		webContextRoot = properties.getProperty(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
		// No fallback: an absent welcome page key clears any page set before.
		webWelcomePage = properties.getProperty(KEY_WELCOME_PAGE);
		minThreads = parseIntSilent(properties, KEY_MINIMUM_THREADS, minThreads);
        maxThreads = parseIntSilent(properties, KEY_MAXIMUM_THREADS, maxThreads);
        // Falls back to the constant rather than the current field, so a value set through
        // setClientSessionTimeoutMinutes is lost if the key is absent.
        clientSessionTimeoutMinutes = parseIntSilent(properties, KEY_CLIENT_SESSION_TIMEOUT_MINUTES, DEFAULT_CLIENT_SESSION_TIMEOUT_MINUTES);
        // Three of these flags (remember, map all, resolve dependencies) default to true when the
        // key is missing; the two on-initial and on-update flags default to false.
        clientSessionRememberEnabled = "true".equalsIgnoreCase(properties.getProperty(KEY_CLIENT_SESSION_REMEMBER_ENABLED, "true"));
        clientAutomaticallyMapAllDeployables = "true".equalsIgnoreCase(properties.getProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES, "true"));
        clientAutomaticallyMapAllDeployablesOnInitial = "true".equalsIgnoreCase(properties.getProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_INITIAL, "false"));
        clientAutomaticallyMapAllDeployablesOnUpdate = "true".equalsIgnoreCase(properties.getProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_UPDATE, "false"));
        serverResolveApplicationDependencies = "true".equalsIgnoreCase(properties.getProperty(KEY_SERVER_RESOLVE_APPLICATION_DEPENDENCIES, "true"));
        jcrRepositoryPath = properties.getProperty(KEY_JCR_REPOSITORY_PATH, jcrRepositoryPath);
        importablePackagesPath = properties.getProperty(KEY_IMPORTABLE_PACKAGES_PATH, importablePackagesPath);
        // A missing key restores the default password instead of keeping the current one; the
        // value read here is decrypted later by loadEncryptedPasswords only when
        // encryptedPasswords is true.
        adminPassword = properties.getProperty("admin.password", DEFAULT_ADMIN_PASSWORD);
        hideInternals = "true".equalsIgnoreCase(properties.getProperty(KEY_HIDE_INTERNALS, "false"));
        serverUrl = properties.getProperty(KEY_SERVER_URL, serverUrl);
        serverMappingOverrideDeployedFieldsOnUpdate = "true".equalsIgnoreCase(properties.getProperty(KEY_SERVER_MAPPING_OVERRIDE_DEPLOYED_FIELDS_ON_UPDATE, "true"));
	    secureCookieEnabled = "true".equalsIgnoreCase(properties.getProperty(KEY_SECURE_COOKIE_ENABLED, "false"));
        maintenanceForbiddenRequests = properties.getProperty(KEY_MAINTENANCE_FORBIDDEN_REQUESTS, maintenanceForbiddenRequests);
        clientServerPollDelay = parseIntSilent(properties, KEY_CLIENT_SERVER_POLL_DELAY, clientServerPollDelay);
        // Like the session timeout, these two ignore the current value when the key is missing or
        // malformed: "abc" gives 262144 for the buffer and 30 for the idle time.
        uploadFileBufferSize = parseIntSilent(properties, KEY_UPLOAD_FILE_BUFFER_SIZE, DEFAULT_UPLOAD_FILE_BUFFER_SIZE);
        httpIdleSeconds = parseIntSilent(properties, KEY_HTTP_IDLE_SECONDS, 30);

        // stringPropertyNames also includes keys from the properties' defaults table, so custom
        // passwords supplied there are collected too.
        for (String key : properties.stringPropertyNames()) {
            if (PasswordUtil.isCustomPassword(key)) {
                String password = properties.getProperty(key);
                customPasswords.put(key, password);
            }
        }
		// An absent or empty repository keystore password is left as read and does not mark the
		// configuration dirty.
		if (Strings.isNotEmpty(repositoryKeyStorePassword)) {

			// A value the fixed-key encrypter can decrypt is replaced by its plain form; anything
			// else is kept as read and flagged so that the next save writes it through
			// ensureEncrypted.
			if (defaultEncrypter.isEncodedAndDecryptable(repositoryKeyStorePassword)) {
				repositoryKeyStorePassword = defaultEncrypter.decrypt(repositoryKeyStorePassword);
			} else {
				logger.info("Read plaintext repository keystore password from the file, marking as dirty to save encrypted.");
				dirty = true;
			}
		}

        // With false, the admin, keystore, truststore and custom passwords stay exactly as read
        // and cannot raise the dirty flag here.
        if (encryptedPasswords) {
            loadEncryptedPasswords();
        }

        // From here on isNewConfiguration reports false, even if every value came from a fallback.
        newConfiguration = false;

    }

    /**
     * Each password is replaced in place by the shared PasswordEncrypter's decrypt result when
     * that encrypter reports it as decryptable; otherwise a non-empty value is kept as read and
     * the dirty flag is raised. Can also be run on its own after load(properties, false).
     */
    public void loadEncryptedPasswords() {
        // The admin password has no emptiness check, so any value the encrypter does not accept,
        // even an empty one, raises the flag, unlike the checks below.
        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(adminPassword)) {
            adminPassword = PasswordEncrypter.getInstance().decrypt(adminPassword);
        } else {
            logger.info("Read plaintext admin password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }
        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(keyStoreKeyPassword)) {
            keyStoreKeyPassword = PasswordEncrypter.getInstance().decrypt(keyStoreKeyPassword);
        } else if (Strings.isNotEmpty(keyStoreKeyPassword)) {
            logger.info("Read plaintext keystore key password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }
        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(keyStorePassword)) {
            keyStorePassword = PasswordEncrypter.getInstance().decrypt(keyStorePassword);
        } else if (Strings.isNotEmpty(keyStorePassword)) {
            logger.info("Read plaintext keystore password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }
        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(trustStorePassword)) {
            trustStorePassword = PasswordEncrypter.getInstance().decrypt(trustStorePassword);
        } else if (Strings.isNotEmpty(trustStorePassword)) {
            logger.info("Read plaintext truststore password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }
        // put on a key already present only replaces its value, so the HashMap is not structurally
        // modified and iterating its entry set stays valid.
        for (Map.Entry<String,String> entry : customPasswords.entrySet()) {
            if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(entry.getValue())) {
                customPasswords.put(entry.getKey(), PasswordEncrypter.getInstance().decrypt(entry.getValue()));
            } else if (Strings.isNotEmpty(entry.getValue())) {
                logger.info("Read plaintext '" + entry.getKey() + "' from the file, marking as dirty to save encrypted.");
                dirty = true;
            }
        }
    }

    /**
     * A missing key yields null, and Integer.parseInt throws NumberFormatException for null as
     * well as for text such as "12a" or numbers beyond the int range, so all these cases return
     * defaultValue.
     */
    private static int parseIntSilent(Properties properties, final String key, int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(key));
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Writes into the given properties without removing existing entries, so keys left from
     * earlier, such as a truststore path after mutual SSL is turned off, remain in the object.
     */
    public void save(Properties properties) {
		// Uses the fixed-key encrypter, matching how load decrypts this value, and the getter, so
		// the stored value passes through StringCoder.decode before ensureEncrypted.
		if (repositoryKeyStorePassword != null) {
			properties.setProperty("repository.keystore.password", defaultEncrypter.ensureEncrypted(getRepositoryKeyStorePassword()));
		}
        properties.setProperty(KEY_USE_SSL, Boolean.toString(isSsl()));
        properties.setProperty(KEY_USE_MUTUAL_SSL, Boolean.toString(isMutualSsl()));
        // Keystore entries and the SSL protocol are written only when SSL is on, and truststore
        // entries only when mutual SSL is on as well.
        if (isSsl()) {
            properties.setProperty(KEY_KEYSTORE_PATH, getKeyStorePath());
            if (keyStorePassword != null) {
                properties.setProperty("keystore.password", PasswordEncrypter.getInstance().ensureEncrypted(getKeyStorePassword()));
            }
            if (keyStoreKeyPassword != null) {
                properties.setProperty("keystore.keypassword", PasswordEncrypter.getInstance().ensureEncrypted(getKeyStoreKeyPassword()));
            }
            if (getSslProtocol() != null) {
                properties.setProperty(KEY_SSL_PROTOCOL, getSslProtocol());
            }
            if (isMutualSsl()) {
                properties.setProperty(KEY_TRUSTSTORE_PATH, getTrustStorePath());
                if (trustStorePassword != null) {
                    properties.setProperty("truststore.password", PasswordEncrypter.getInstance().ensureEncrypted(getTrustStorePassword()));
                }
            }
        }
        properties.setProperty(KEY_HTTP_BIND_ADDRESS, httpBindAddress);
        properties.setProperty(KEY_HTTP_PORT, Integer.toString(getHttpPort()));
        properties.setProperty(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
        if (webWelcomePage != null) {
            properties.setProperty(KEY_WELCOME_PAGE, webWelcomePage);
        }
        properties.setProperty(KEY_JCR_REPOSITORY_PATH, getJcrRepositoryPath());
        properties.setProperty(KEY_IMPORTABLE_PACKAGES_PATH, getImportablePackagesPath());
        properties.setProperty(KEY_MINIMUM_THREADS, Integer.toString(minThreads));
        properties.setProperty(KEY_MAXIMUM_THREADS, Integer.toString(maxThreads));
        properties.setProperty(KEY_CLIENT_SESSION_TIMEOUT_MINUTES, Integer.toString(clientSessionTimeoutMinutes));
        properties.setProperty(KEY_CLIENT_SESSION_REMEMBER_ENABLED, Boolean.toString(clientSessionRememberEnabled));
        properties.setProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES, Boolean.toString(clientAutomaticallyMapAllDeployables));
        properties.setProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_INITIAL, Boolean.toString(clientAutomaticallyMapAllDeployablesOnInitial));
        properties.setProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_UPDATE, Boolean.toString(clientAutomaticallyMapAllDeployablesOnUpdate));
        properties.setProperty(KEY_CLIENT_SERVER_POLL_DELAY, Integer.toString(clientServerPollDelay));
        properties.setProperty(KEY_SERVER_MAPPING_OVERRIDE_DEPLOYED_FIELDS_ON_UPDATE, Boolean.toString(serverMappingOverrideDeployedFieldsOnUpdate));
        properties.setProperty(KEY_SERVER_RESOLVE_APPLICATION_DEPENDENCIES, Boolean.toString(serverResolveApplicationDependencies));
        properties.setProperty(KEY_HIDE_INTERNALS, Boolean.toString(hideInternals));
        properties.setProperty(KEY_SECURE_COOKIE_ENABLED, Boolean.toString(secureCookieEnabled));
        // A null admin password is replaced with the default before ensureEncrypted, so
        // admin.password is written on every save.
        properties.setProperty("admin.password", PasswordEncrypter.getInstance().ensureEncrypted(adminPassword != null ? getAdminPassword() : DEFAULT_ADMIN_PASSWORD));
        properties.setProperty(KEY_UPLOAD_FILE_BUFFER_SIZE, getUploadFileBufferSize().toString());
        if (serverUrl != null) {
            properties.setProperty(KEY_SERVER_URL, serverUrl);
        }
        // Custom passwords go back under their original property keys, each passed through
        // ensureEncrypted.
        for (Map.Entry<String,String> entry : customPasswords.entrySet()) {
            properties.setProperty(entry.getKey(), PasswordEncrypter.getInstance().ensureEncrypted(entry.getValue()));
        }
        properties.setProperty(KEY_MAINTENANCE_FORBIDDEN_REQUESTS, maintenanceForbiddenRequests);


//NB: when adding new option do not forget to update with defaults void setDefaults();
    }

    /**
     * Checks run to the end instead of stopping at the first failure, so every problem is printed
     * to standard error before the combined result is returned.
     */
    public boolean isValid() {
        boolean valid = true;

        // The keystore path, and for mutual SSL the truststore path, must be non-blank and name an
        // existing file; a blank path prints only the must-be-set message.
        if (isSsl()) {
            if (Strings.isBlank(getKeyStorePath())) {
                System.err.println(KEY_KEYSTORE_PATH + " must be set.");
                valid = false;
            } else if (!new File(getKeyStorePath()).exists()) {
                System.err.println(KEY_KEYSTORE_PATH + " must point to an existing keystore.");
                valid = false;
            }
            if (isMutualSsl()) {
                if (Strings.isBlank(getTrustStorePath())) {
                    System.err.println(KEY_TRUSTSTORE_PATH + " must be set.");
                    valid = false;
                } else if (!new File(getTrustStorePath()).exists()) {
                    System.err.println(KEY_TRUSTSTORE_PATH + " must point to an existing truststore.");
                    valid = false;
                }
            }
        }
        // valid &= keeps a false once it appears while still running each later check for its
        // message.
        valid &= checkSet(getHttpBindAddress(), KEY_HTTP_BIND_ADDRESS);
        valid &= validateThatIntIsBiggerThen(KEY_HTTP_PORT, getHttpPort(), 0);

        valid &= checkSet(getWebContextRoot(), KEY_HTTP_CONTEXT_ROOT);
        // "deploy" fails here while "/deploy" and the default "/" pass.
        if (!getWebContextRoot().startsWith("/")) {
            System.err.println(KEY_HTTP_CONTEXT_ROOT + " should start with a '/'");
            valid = false;
        }

        valid &= checkSet(getJcrRepositoryPath(), KEY_JCR_REPOSITORY_PATH);
        valid &= checkSet(getImportablePackagesPath(), KEY_IMPORTABLE_PACKAGES_PATH);
        valid &= validateThatIntIsBiggerThen(KEY_MINIMUM_THREADS, getMinThreads(), 0);
        // maxThreads must be strictly greater than minThreads, so 30 and 150 pass while 30 and 30
        // fail.
        valid &= validateThatIntIsBiggerThen(KEY_MAXIMUM_THREADS, getMaxThreads(), getMinThreads());
        // A bound of -1 accepts zero and rejects negative timeouts.
        valid &= validateThatIntIsBiggerThen(KEY_CLIENT_SESSION_TIMEOUT_MINUTES, getClientSessionTimeoutMinutes(), -1);

        return valid;
    }

    private static boolean checkSet(String value, String key) {
        if (Strings.isBlank(value)) {
            System.err.println(key + " must be set.");
            return false;
        }
        return true;
    }

    /**
     * Strict comparison: port 0 against bound 0 fails, port 1 passes.
     */
    private static boolean validateThatIntIsBiggerThen(String key, int intToValidate, int shouldBeBiggerThen) {
        if (intToValidate <= shouldBeBiggerThen) {
            System.err.println(key + " is not valid, must be a number larger then " + shouldBeBiggerThen);
            return false;
        }
        return true;
    }

    /**
     * True from construction until a load call finishes.
     */
    public boolean isNewConfiguration() {
        return newConfiguration;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setMutualSsl(boolean mutualSsl) {
        this.mutualSsl = mutualSsl;
    }

    public boolean isMutualSsl() {
        return mutualSsl;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    /**
     * The getter passes the stored value through StringCoder.decode while this field's setter
     * stores its argument unchanged, as do the keystore key password and admin password setters.
     */
    public String getKeyStorePassword() {
        return StringCoder.decode(keyStorePassword);
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStoreKeyPassword() {
        return StringCoder.decode(keyStoreKeyPassword);
    }

    public void setKeyStoreKeyPassword(String keyStoreKeyPassword) {
        this.keyStoreKeyPassword = keyStoreKeyPassword;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStorePassword() {
        return StringCoder.decode(trustStorePassword);
    }

    public void setTrustStorePassword(String trustStorePassword) {
        // Unlike the keystore setters, this stores the StringCoder.encode result, which the getter
        // hands to StringCoder.decode.
        this.trustStorePassword = StringCoder.encode(trustStorePassword);
    }

	public String getRepositoryKeyStorePassword() {
        return StringCoder.decode(repositoryKeyStorePassword);
    }

    public void setRepositoryKeyStorePassword(String repositoryKeyStorePassword) {
        this.repositoryKeyStorePassword = StringCoder.encode(repositoryKeyStorePassword);
    }

    public String getHttpBindAddress() {
        return httpBindAddress;
    }

    public void setHttpBindAddress(String httpBindAddress) {
        this.httpBindAddress = httpBindAddress;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public String getJcrRepositoryPath() {
        return jcrRepositoryPath;
    }

    public void setJcrRepositoryPath(String jcrRepositoryPath) {
        this.jcrRepositoryPath = jcrRepositoryPath;
    }

    public String getImportablePackagesPath() {
        return importablePackagesPath;
    }

    public void setImportablePackagesPath(String importablePackagesPath) {
        this.importablePackagesPath = importablePackagesPath;
    }

    public String getSslProtocol() {
        return sslProtocol;
    }

    public void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

    public int getMinThreads() {
        return minThreads;
    }

    public void setMinThreads(int minThreads) {
        this.minThreads = minThreads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public void setClientSessionTimeoutMinutes(int clientSessionTimeoutMinutes) {
        this.clientSessionTimeoutMinutes = clientSessionTimeoutMinutes;
    }

    public int getClientSessionTimeoutMinutes() {
        return clientSessionTimeoutMinutes;
    }

    public boolean isClientSessionRememberEnabled() {
        return clientSessionRememberEnabled;
    }

    /**
     * A true result after load means at least one password was read in a form the encrypter did
     * not decrypt.
     */
    public boolean isDirty() {
        return dirty;
    }

    public String getAdminPassword() {
        return StringCoder.decode(adminPassword);
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

	public String getWebContextRoot() {
		return webContextRoot;
	}

	public void setWebContextRoot(String webContextRoot) {
		this.webContextRoot = webContextRoot;
	}

	public String getWebWelcomePage() {
		return webWelcomePage;
	}

	public void setWebWelcomePage(String webWelcomePage) {
		this.webWelcomePage = webWelcomePage;
	}

    public boolean isHideInternals() {
        return hideInternals;
    }

    public void setHideInternals(boolean hideInternals) {
        this.hideInternals = hideInternals;
    }

    /**
     * Only stored and returned here; load and save work on Properties and do not touch this file.
     */
    public File getFile() {
        return configFile;
    }

    public void setFile(File configFile) {
        this.configFile = configFile;
    }

	public String getServerUrl() {
		String url = serverUrl;
		if (url == null) {
			url = getDerivedServerUrl();
		}
		if (url.charAt(url.length()-1) != '/') {
			url = url + '/';
		}
		return url;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getDerivedServerUrl() {
		String hostname = null;
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.warn("Hostname could not be resolved from name service, server will use loopback address. Please make sure networking is properly configured (e.g. you can successfully ping your_hostname).", e);
			// The loopback address text takes the place of the host name, so the derived URL only
			// reaches the local machine.
			hostname = InetAddress.getLoopbackAddress().getHostAddress();
		}
		return (ssl ? "https" : "http") + "://" + hostname + ":" + httpPort + webContextRoot;
	}

    /**
     * The key is the full property name as read in load; an unknown key returns null, and the
     * value is in decrypted form only after loadEncryptedPasswords has run.
     */
    public String getCustomPassword(String propertyKey) {
        return customPasswords.get(propertyKey);
    }


    public boolean isClientAutomaticallyMapAllDeployables() {
        return clientAutomaticallyMapAllDeployables;
    }

    public void setClientAutomaticallyMapAllDeployables(boolean clientAutomaticallyMapAllDeployables) {
        this.clientAutomaticallyMapAllDeployables = clientAutomaticallyMapAllDeployables;
    }

    public boolean isClientAutomaticallyMapAllDeployablesOnInitial() {
        return clientAutomaticallyMapAllDeployablesOnInitial;
    }

    public void setClientAutomaticallyMapAllDeployablesOnInitial(boolean clientAutomaticallyMapAllDeployablesOnInitial) {
        this.clientAutomaticallyMapAllDeployablesOnInitial = clientAutomaticallyMapAllDeployablesOnInitial;
    }

    public boolean isClientAutomaticallyMapAllDeployablesOnUpdate() {
        return clientAutomaticallyMapAllDeployablesOnUpdate;
    }

    public void setClientAutomaticallyMapAllDeployablesOnUpdate(boolean clientAutomaticallyMapAllDeployablesOnUpdate) {
        this.clientAutomaticallyMapAllDeployablesOnUpdate = clientAutomaticallyMapAllDeployablesOnUpdate;
    }

    public boolean isServerMappingOverrideDeployedFieldsOnUpdate() {
        return serverMappingOverrideDeployedFieldsOnUpdate;
    }

    public void setServerMappingOverrideDeployedFieldsOnUpdate(boolean serverMappingOverrideDeployedFieldsOnUpdate) {
        this.serverMappingOverrideDeployedFieldsOnUpdate = serverMappingOverrideDeployedFieldsOnUpdate;
    }

    public boolean isServerResolveApplicationDependencies() {
        return serverResolveApplicationDependencies;
    }

    public void setServerResolveApplicationDependencies(boolean serverResolveApplicationDependencies) {
        this.serverResolveApplicationDependencies = serverResolveApplicationDependencies;
    }

    public String getMaintenanceForbiddenRequests() {
        return maintenanceForbiddenRequests;
    }

    public void setMaintenanceForbiddenRequests(String maintenanceForbiddenRequests) {
        this.maintenanceForbiddenRequests = maintenanceForbiddenRequests;
    }

    public void setClientServerPollDelay(int clientServerPollDelay) {
        this.clientServerPollDelay = clientServerPollDelay;
    }

    public int getClientServerPollDelay() {
        return clientServerPollDelay;
    }

    /**
     * Non-null after construction and after load, which save relies on when calling toString; only
     * setUploadFileBufferSize(null) can make it null.
     */
    public Integer getUploadFileBufferSize() {
        return uploadFileBufferSize;
    }


    public void setUploadFileBufferSize(Integer uploadFileBufferSize) {
        this.uploadFileBufferSize = uploadFileBufferSize;
    }

    /**
     * Unboxes the seconds and multiplies by 1000, so the fallback 30 gives 30000; values above
     * 2147483 seconds overflow int.
     */
    public Integer getHttpIdleTimeoutMillis() {
        return httpIdleSeconds * 1000;
    }

	public boolean isSecureCookieEnabled() {
		return secureCookieEnabled;
	}

	public void setSecureCookieEnabled(boolean secureCookieEnabled) {
		this.secureCookieEnabled = secureCookieEnabled;
	}
}
