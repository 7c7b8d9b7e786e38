/*
 * Runs one-time repository initializations for registered plugin components that have no stored
 * version. initializeComponents collects every applicable RepositoryInitialization once and groups
 * the instances by component. It then reads each registered plugin's stored version. A component
 * with no version has its initializations run through the strategy, sorted by simple class name,
 * and is then stored at version 0.0.0. A component with a stored version, or whose version cannot
 * be read, is left alone. The application context must be set before initializeComponents, because
 * the initializers are instantiated from it.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.server.api.upgrade.RepositoryInitialization;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class RepositoryInitializer implements IRepositoryInitializer, ApplicationContextAware {
	private static final Logger logger = LoggerFactory.getLogger(RepositoryInitializer.class);

	private ApplicationContext context;
	private InitializationStrategy initializationStrategy;
	private RepositoryVersionService repositoryVersionService;

    @Autowired
    public RepositoryInitializer(InitializationStrategy initializationStrategy, RepositoryVersionService repositoryVersionService) {
        this.initializationStrategy = initializationStrategy;
        this.repositoryVersionService = repositoryVersionService;
    }

	@Override
	public void initializeComponents() {
		Map<String, List<RepositoryInitialization>> initializations = getInitializations();

		// Iterates over registered plugins, not over the map keys, so initializations for a
		// component that is not registered never run.
		for (String component : getRegisteredPlugins()) {
			initializeComponent(component, initializations);
		}
	}

	private void initializeComponent(String component, Map<String, List<RepositoryInitialization>> initializations) {
		Version componentVersion;
        try {
            componentVersion = repositoryVersionService.readVersionOfComponent(component);
        } catch (RuntimeException e) {
            logger.warn(String.format("Component [%s] has an invalid version", component), e);
            return;
        }
        if (componentVersion == null ) {
			doInitializeComponent(component, initializations);
			// Storing 0.0.0 marks the component as initialized, so a later run takes the else
			// branch. This holds even when the component had no initializations.
			repositoryVersionService.storeVersionOfComponent(Version.valueOf(component, "0.0.0"));
		} else {
			logger.debug("Component {} is already initialized", component);
		}
	}

	/**
	 * Sorting by simple class name gives a fixed run order, for example AddDefaults before
	 * CreateRoots, whatever order the strategy found them in.
	 */
	private void doInitializeComponent(String component, Map<String, List<RepositoryInitialization>> initializations) {
		List<RepositoryInitialization> componentInitializations = initializations.get(component);
		if (componentInitializations == null || componentInitializations.isEmpty()) {
			return;
		}

		List<RepositoryInitialization> sortedInitializations = new ArrayList<>(componentInitializations);
		Collections.sort(sortedInitializations, (o1, o2) -> o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName()));

		logger.info("Initializing repository for component [{}] using: {}", component, sortedInitializations);
        initializationStrategy.doInitializations(sortedInitializations);
	}

	private Map<String, List<RepositoryInitialization>> getInitializations() {
		Collection<RepositoryInitialization> allInitializations = findAndInstantiateApplicableInitializers();
		logger.debug("Found the following initializations: [{}]", allInitializations);

		Map<String, List<RepositoryInitialization>> map = new HashMap<>();
		for (RepositoryInitialization init : allInitializations) {
			// Groups by the component each initialization reports, so several initializations for
			// one component share a list.
			map.computeIfAbsent(init.getComponent(), i -> new ArrayList<>()).add(init);
		}
		return map;
	}

	Collection<RepositoryInitialization> findAndInstantiateApplicableInitializers() {
        Set<Class<? extends RepositoryInitialization>> initializerClasses = initializationStrategy.findApplicableInitializerTypes();
		// Uses the context from setApplicationContext; if it has not been set yet, null is passed.
		return UpgraderHelper.instantiateClasses(initializerClasses, context);
	}

    Set<String> getRegisteredPlugins() {
		return PluginVersions.getRegisteredPlugins();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.context = applicationContext;
	}
}
