/*
 * Brings each component's stored repository version up to date by running the Upgrade instances
 * that apply to it. Components and upgrades are either added by hand (addComponent, addUpgrade,
 * then applyUpgrades) or collected by autoUpgrade from registered plugins and the strategy's
 * upgrade types. For each component, upgradeComponent reads the stored version and skips the
 * component if it is missing or unreadable. A version-zero component is simply stamped with the
 * newest known version. Otherwise the applicable upgrades run grouped by version in ascending
 * order, and the version is stored after each group. Unless forceUpgrades is set, the console user
 * is asked to confirm once, before the first upgrade runs.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class Upgrader implements ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);
    /**
     * Insertion-ordered, so components are processed in the order they were added, and a duplicate
     * keeps its first position.
     */
    private final Set<String> components = new LinkedHashSet<>();
    /**
     * Upgrades keyed by the component named in their upgrade version.
     */
    private final Map<String, List<Upgrade>> upgrades = new HashMap<>();
    private final boolean forceUpgrades;

    private ApplicationContext applicationContext;
    private UpgradeStrategy upgradeStrategy;
    /**
     * Set after the first confirmation, so the user is asked at most once per Upgrader, however
     * many components need upgrades.
     */
    private boolean questionAsked = false;
    private RepositoryVersionService repositoryVersionService;

    public Upgrader(UpgradeStrategy upgradeStrategy, boolean forceUpgrades, RepositoryVersionService repositoryVersionService) {
        this.upgradeStrategy = upgradeStrategy;
        this.forceUpgrades = forceUpgrades;
        this.repositoryVersionService = repositoryVersionService;
    }

    public void addComponent(String component) {
        components.add(component);
    }

    public void addUpgrade(Upgrade upgrade) {
        String component = upgrade.upgradeVersion().getComponent();
        addComponent(component);
        upgrades.computeIfAbsent(component, c -> new ArrayList<>()).add(upgrade);
    }

    public void applyUpgrades() {
        components.forEach(this::upgradeComponent);
    }

    public void autoUpgrade() {
        components.addAll(PluginVersions.getRegisteredPlugins());
        // Merges the discovered upgrades into any already added by hand instead of replacing them.
        findUpgrades().forEach((c, l) -> upgrades.computeIfAbsent(c, i -> new ArrayList<>()).addAll(l));
        applyUpgrades();
    }

    void upgradeComponent(String component) {
        logger.debug("Checking component [{}] for upgrades", component);
        Version componentVersion;
        try {
            componentVersion = repositoryVersionService.readVersionOfComponent(component);
        } catch (RuntimeException e) {
            logger.warn(String.format("Component [%s] has an invalid version -- skipping upgrade", component), e);
            return;
        }
        // A missing version means the component was never initialized, so there is nothing to
        // upgrade from.
        if (componentVersion == null) {
            logger.debug("Skipping upgrade of component {} as it is not registered", component);
            return;
        }

        logger.debug("Component [{}] has version [{}] in the repository", component, componentVersion);
        List<Upgrade> componentUpgrades = Optional.ofNullable(upgrades.get(component)).orElse(new ArrayList<>());
        // Only upgrades that UpgraderHelper deems applicable to the stored version are kept; a
        // component with none registered yields an empty list.
        List<Upgrade> applicableUpgrades = UpgraderHelper.filterApplicable(componentUpgrades, componentVersion);
        if (componentVersion.isVersion0()) {
            // A version-zero component runs no upgrades. It records the newest applicable upgrade
            // version, or the plugin's own version when no upgrade applies.
            Version versionOfComponent = UpgraderHelper.findRecentVersion(applicableUpgrades, component);
            if (versionOfComponent == null && PluginVersions.getVersionFor(component) != null) {
                versionOfComponent = Version.valueOf(component, PluginVersions.getVersionFor(component));
            }
            repositoryVersionService.storeVersionOfComponent(versionOfComponent);
            logger.debug("Setting version [{}] for component [{}]", versionOfComponent, component);
        } else if(!applicableUpgrades.isEmpty()){
            logger.info("Checked component [{}] which is at version [{}] -> Found upgrades to run: {}", component, componentVersion, applicableUpgrades);
            askForUpgrade();
            applyUpgrades(applicableUpgrades);
        }
    }

    private void askForUpgrade() {
        // forceUpgrades skips the prompt entirely, for non-interactive runs.
        if (!questionAsked && !forceUpgrades) {
            logger.warn("Ensure that you're running in 'interactive' mode and look at your console to continue the upgrade process.");
            String NL = System.lineSeparator();
            logger.info("Upgraders need to be run, asking user to confirm.");
            String msg =
                NL + "*** WARNING ***" + NL +
                "We detected that we need to upgrade your repository" + NL +
                "Before continuing we suggest you backup your repository in case the upgrade fails." + NL +
                "Please ensure you have 'INFO' level logging configured." + NL +
                "Please enter 'yes' if you want to continue [no]: ";

            System.out.print(msg);

            String response = read();
            // A null response, meaning end of input, also fails this check, so closed stdin
            // rejects the upgrade.
            if (!"yes".equalsIgnoreCase(response)) {
                logger.error("Did not receive an affirmative response on running upgrades, shutting down.");
                // Publishes the shutdown before throwing, so the application stops even if a
                // caller catches the exception.
                EventBusHolder.publish(new ShutdownEvent());
                throw new UpgradeRejectedException("Did not receive an affirmative response on running upgrades, shutting down.");
            }
            logger.info("User response was: {}", response);
            questionAsked = true;
        }
    }

    private void applyUpgrades(List<Upgrade> applicableUpgrades) {
        // The TreeSet orders the distinct versions, so upgrades to 1.1 run before those to 1.2
        // regardless of list order.
        Set<Version> versions = new TreeSet<>(applicableUpgrades.stream().map(Upgrade::upgradeVersion).collect(Collectors.toSet()));
        Map<Version, List<Upgrade>> versionToUpgradeMap = new HashMap<>();
        applicableUpgrades.forEach(u -> versionToUpgradeMap.computeIfAbsent(u.upgradeVersion(), v -> new ArrayList<>()).add(u));
        for (Version version : versions) {
            logger.info("Upgrading to version [{}]", version);
            upgradeStrategy.doUpgrades(versionToUpgradeMap.get(version));
            // Storing after each version means a failure in a later group leaves the last
            // completed version recorded, and a rerun resumes from there.
            repositoryVersionService.storeVersionOfComponent(version);
        }
    }

    protected Map<String, List<Upgrade>> findUpgrades() {
        Set<Class<? extends Upgrade>> upgradeClasses = upgradeStrategy.findApplicableUpgradeTypes();
        Set<Upgrade> allUpgrades = UpgraderHelper.instantiateClasses(upgradeClasses, applicationContext);
        logger.debug("Found the following upgrades: [{}]", allUpgrades);
        Map<String, List<Upgrade>> byComponent = new HashMap<>();
        // Same grouping as addUpgrade, keyed by the component in each upgrade's version.
        allUpgrades.forEach(u -> byComponent.computeIfAbsent(u.upgradeVersion().getComponent(), c -> new ArrayList<>()).add(u));
        return byComponent;
    }

    protected String read() {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line = stdin.readLine();
            // Returns the line without surrounding whitespace, so " yes " is accepted.
            if (line == null) { // end of input reached
                return null;
            } else {
                return line.trim();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
