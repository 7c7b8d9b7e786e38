package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

public final class UpgraderHelper {
    private UpgraderHelper() {
    }

    /**
     * Makes one instance of each class through the context's bean factory, so that their
     * constructors may take beans.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<T> instantiateClasses(Set<Class<? extends T>> classes, ApplicationContext applicationContext) {
        AutowireCapableBeanFactory beanFactory = applicationContext.getAutowireCapableBeanFactory();
        Set<T> instances = new LinkedHashSet<>();
        for (Class<? extends T> clazz : classes) {
            instances.add((T) beanFactory.createBean(clazz, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
        }
        return instances;
    }

    /**
     * Keeps the upgrades whose version is newer than the given version.
     */
    public static List<Upgrade> filterApplicable(List<Upgrade> upgrades, Version version) {
        return upgrades.stream().filter(u -> u.upgradeVersion().compareTo(version) > 0).collect(Collectors.toList());
    }

    /**
     * Returns the newest version of the component's upgrades, or null when there is none.
     */
    public static Version findRecentVersion(List<Upgrade> upgrades, String component) {
        return upgrades.stream().map(Upgrade::upgradeVersion).filter(v -> v.getComponent().equals(component)).max(Version::compareTo).orElse(null);
    }

    /**
     * Finds the concrete classes of the given type under the given packages.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<Class<? extends T>> findConcreteClasses(Class<T> type, String... basePackages) {
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new AssignableTypeFilter(type));
        Set<Class<? extends T>> classes = new LinkedHashSet<>();
        for (String basePackage : basePackages) {
            for (BeanDefinition candidate : provider.findCandidateComponents(basePackage)) {
                classes.add((Class<? extends T>) ClassUtils.resolveClassName(candidate.getBeanClassName(), UpgraderHelper.class.getClassLoader()));
            }
        }
        return classes;
    }
}
