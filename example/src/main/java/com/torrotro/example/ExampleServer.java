/*
 * Starts the library's parts in server order from the command line. main loads the properties
 * configuration, saves it when it is new or changed, and publishes it through
 * ServerConfiguration.setInstance. It then builds a Spring context by hand with register and
 * refreshes it. After that it hooks the shared event bus so that a ShutdownEvent closes the
 * context, prints a placeholder value and a HOCON value, runs repository initialization and then
 * the upgrader, and prints the stored version of the example component. Enrichment of an artifact
 * runs last, and only when the second argument is not a flag.
 */
package com.torrotro.example;

import com.google.common.eventbus.Subscribe;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.spring.DecodingPropertyPlaceholderConfigurer;
import com.torrotro.deployit.spring.HoconConfigPropertySource;
import com.torrotro.deployit.upgrade.InitializationStrategy;
import com.torrotro.deployit.upgrade.RepositoryInitializer;
import com.torrotro.deployit.upgrade.UpgradeRejectedException;
import com.torrotro.deployit.upgrade.UpgradeStrategy;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.artifact.ArtifactEnricher;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;

/**
 * Boots the library's parts the way a server does. Arguments: the path of deployit.conf, then
 * optionally the URI of an artifact to enrich, and the flag --force-upgrades.
 */
public class ExampleServer {
    private static final String PLUGIN_PACKAGE = "com.torrotro.example.plugin";

    public static void main(String[] args) throws IOException {
        // The flag counts at any position, so both "conf --force-upgrades" and "conf uri
        // --force-upgrades" set it.
        boolean forceUpgrades = Arrays.asList(args).contains("--force-upgrades");
        // Without a first argument the run ends with ArrayIndexOutOfBoundsException; the same File
        // is read by loadConfiguration and by the placeholder configurer below.
        File configFile = new File(args[0]);

        ServerConfiguration config = loadConfiguration(configFile);
        // Published before anything reads it, so getInstance on the next line returns this
        // configuration.
        ServerConfiguration.setInstance(config);
        System.out.println("Server URL: " + ServerConfiguration.getInstance().getServerUrl());

        GenericApplicationContext context = new GenericApplicationContext();
        DecodingPropertyPlaceholderConfigurer placeholders = new DecodingPropertyPlaceholderConfigurer();
        placeholders.setLocation(new FileSystemResource(configFile));
        // A bean factory post-processor runs during refresh, before any bean is created, and the
        // smtpPassword string below depends on it.
        context.addBeanFactoryPostProcessor(placeholders);
        // addLast gives the HOCON source the lowest precedence in the standard environment, so
        // system properties and environment variables override keys such as example.greeting.
        context.getEnvironment().getPropertySources().addLast(new HoconConfigPropertySource("example.conf", ConfigFactory.parseResources("example.conf")));
        // The text after the colon is the default Spring uses when the configuration has no
        // smtp.password, so the later print then shows <not set>.
        register(context, "smtpPassword", String.class, "${smtp.password:<not set>}");
        register(context, "repositoryVersionService", RepositoryVersionService.class, new File(config.getJcrRepositoryPath()));
        register(context, "initializationStrategy", InitializationStrategy.class, PLUGIN_PACKAGE);
        register(context, "upgradeStrategy", UpgradeStrategy.class, PLUGIN_PACKAGE);
        // No arguments are given, and constructor autowiring lets Spring pick the constructor's
        // arguments from the beans registered in this context.
        register(context, "repositoryInitializer", RepositoryInitializer.class).setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
        // Arguments bind by index: the strategy bean, the force flag, then the version service
        // bean. The references resolve at refresh, so registration order does not matter.
        register(context, "upgrader", Upgrader.class, new RuntimeBeanReference("upgradeStrategy"), forceUpgrades, new RuntimeBeanReference("repositoryVersionService"));
        // Every register call must come before this refresh, and every getBean call after it.
        context.refresh();
        // Guava's EventBus calls the @Subscribe method for each posted ShutdownEvent, on the
        // thread that publishes it.
        EventBusHolder.register(new Object() {
            @Subscribe
            public void onShutdown(ShutdownEvent event) {
                System.out.println("Shutdown requested: closing the context");
                context.close();
            }
        });

        System.out.println("smtp.password placeholder: " + context.getBean("smtpPassword"));
        System.out.println("HOCON example.greeting: " + context.getEnvironment().getProperty("example.greeting"));

        try {
            // Initialization runs first, then automatic upgrades. An UpgradeRejectedException from
            // either prints its message and exits with status 1; other exceptions propagate out of
            // main.
            context.getBean(RepositoryInitializer.class).initializeComponents();
            context.getBean(Upgrader.class).autoUpgrade();
        } catch (UpgradeRejectedException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        // readVersionOfComponent returns null when nothing is stored, which prints as null.
        System.out.println("Repository version of example: " + context.getBean(RepositoryVersionService.class).readVersionOfComponent("example"));

        // With "conf --force-upgrades uri", args[1] starts with "--", so no enrichment happens
        // even though a URI is given.
        if (args.length > 1 && !args[1].startsWith("--")) {
            enrich(args[1]);
        }
        context.close();
    }

    /**
     * Returns a configuration that passed isValid, or exits with status 1. A missing file is not
     * an error: the properties stay empty and config.load is skipped.
     */
    private static ServerConfiguration loadConfiguration(File configFile) throws IOException {
        ServerConfiguration config = new ServerConfiguration();
        Properties properties = new Properties();
        if (configFile.exists()) {
            try (InputStream in = new FileInputStream(configFile)) {
                properties.load(in);
            }
            config.load(properties);
        }
        if (!config.isValid()) {
            System.err.println("The configuration in " + configFile + " is not valid");
            System.exit(1);
        }
        if (config.isNewConfiguration() || config.isDirty()) {
            // save fills the same Properties object that was loaded from the file, and that object
            // is what gets stored.
            config.save(properties);
            // getAbsoluteFile is needed because a bare name such as deployit.conf has a null
            // parent; mkdirs lets a first run create the folder.
            configFile.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(configFile)) {
                properties.store(out, "Server configuration");
            }
            System.out.println("Saved the configuration to " + configFile);
        }
        return config;
    }

    /**
     * Binds each argument to its position in the array. Returns the definition so that a caller
     * can still adjust it before refresh, as the autowire mode is set above.
     */
    private static RootBeanDefinition register(GenericApplicationContext context, String name, Class<?> type, Object... constructorArguments) {
        RootBeanDefinition definition = new RootBeanDefinition(type);
        for (int i = 0; i < constructorArguments.length; i++) {
            definition.getConstructorArgumentValues().addIndexedArgumentValue(i, constructorArguments[i]);
        }
        context.registerBeanDefinition(name, definition);
        return definition;
    }

    @SuppressWarnings("deprecation")
    private static void enrich(String artifactUri) throws IOException {
        SourceArtifact artifact = new SourceArtifact("Applications/example/1.0/artifact");
        // SourceArtifact's constructor already set scanPlaceholders to true; only the file URI is
        // added here.
        artifact.setProperty(SourceArtifact.FILE_URI, artifactUri);
        // A new temporary folder is made on each call and is not removed here.
        File workFolder = Files.createTempDirectory("example-work").toFile();
        new ArtifactEnricher(artifact, new WorkDir(workFolder)).enrich();
        // The file and both properties are read after enrich returns; a declared property left
        // unset prints as null.
        System.out.println("Artifact file: " + artifact.getFile());
        System.out.println("Artifact checksum: " + artifact.getProperty(SourceArtifact.CHECKSUM));
        System.out.println("Artifact placeholders: " + artifact.getProperty(SourceArtifact.PLACEHOLDERS));
    }
}
