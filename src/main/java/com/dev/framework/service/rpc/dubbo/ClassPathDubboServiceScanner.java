/*
 * Finds interfaces in the given packages, registers each one as a bean definition, then rewrites
 * every definition into a remote reference. For each definition, the interface name is read off
 * first, the configured properties plus id and interface are added, and the bean class is swapped.
 * Candidates pass three gates in order: the include filters from registerFilters, then
 * isCandidateComponent (independent interfaces only), then checkCandidate (@Gateway present,
 * @RPCExclude absent). The setters must be called before registerFilters and scan, which read
 * these fields.
 */
package com.dev.framework.service.rpc.dubbo;

import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.core.annotation.RPCExclude;
import com.dev.framework.core.rpc.StaticContext;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Scans the base packages for gateway interfaces (@Gateway) and registers for each one a Dubbo
 * reference bean (the bean class set with setBeanClass, normally ReferenceBean) carrying the
 * interface name and the properties handed over by the configurer.
 */
public class ClassPathDubboServiceScanner extends ClassPathBeanDefinitionScanner {

	private static Log logger = LogFactory.getLog(ClassPathDubboServiceScanner.class);

	/**
	 * When true, every registered interface is also passed to StaticContext.addConsumer.
	 */
	private boolean addToConfig = true;

	private Class<? extends Annotation> annotationClass;

	private Class<?> markerInterface;

	private Class<?> beanClass;

	private Map<String, Object> properties;

	public ClassPathDubboServiceScanner(BeanDefinitionRegistry registry) {
		// false turns off Spring's default @Component filters, so only the filters from
		// registerFilters select classes.
		super(registry, false);
	}

	public void setAddToConfig(boolean addToConfig) {
		this.addToConfig = addToConfig;
	}

	public void setAnnotationClass(Class<? extends Annotation> annotationClass) {
		this.annotationClass = annotationClass;
	}

	public void setMarkerInterface(Class<?> markerInterface) {
		this.markerInterface = markerInterface;
	}

	public void setBeanClass(Class<?> beanClass) {
		this.beanClass = beanClass;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	/**
	 * Interfaces carrying the annotation class and/or extending the marker interface are
	 * candidates; with neither set every interface is. package-info is never one.
	 */
	public void registerFilters() {
		boolean acceptAllInterfaces = true;

		if (this.annotationClass != null) {
			addIncludeFilter(new AnnotationTypeFilter(this.annotationClass));
			acceptAllInterfaces = false;
		}

		if (this.markerInterface != null) {
			// Overriding matchClassName keeps the marker interface itself out: it no longer
			// matches its own name, while interfaces extending it still match.
			addIncludeFilter(new AssignableTypeFilter(this.markerInterface) {
				@Override
				protected boolean matchClassName(String className) {
					return false;
				}
			});
			acceptAllInterfaces = false;
		}

		if (acceptAllInterfaces) {
			addIncludeFilter(new TypeFilter() {
				@Override
				public boolean match(MetadataReader metadataReader, MetadataReaderFactory metadataReaderFactory) throws IOException {
					return true;
				}
			});
		}

		// Exclude filters win over include filters, so a package-info is dropped even when the
		// accept-all filter is in place.
		addExcludeFilter(new TypeFilter() {
			@Override
			public boolean match(MetadataReader metadataReader, MetadataReaderFactory metadataReaderFactory) throws IOException {
				String className = metadataReader.getClassMetadata().getClassName();
				return className.endsWith("package-info");
			}
		});
	}

	/**
	 * Registers the found interfaces and turns each definition into a Dubbo reference.
	 */
	@Override
	public Set<BeanDefinitionHolder> doScan(String... basePackages) {
		// super.doScan has already registered each definition. The holders share those objects, so
		// the changes made below reach the registry.
		Set<BeanDefinitionHolder> beanDefinitions = super.doScan(basePackages);

		if (beanDefinitions.isEmpty()) {
			logger.warn("No dubbo service interface was found in '" + java.util.Arrays.toString(basePackages) + "' package.");
		} else {
			processBeanDefinitions(beanDefinitions);
		}

		return beanDefinitions;
	}

	protected void processBeanDefinitions(Set<BeanDefinitionHolder> beanDefinitions) {
		for (BeanDefinitionHolder holder : beanDefinitions) {
			AbstractBeanDefinition definition = (AbstractBeanDefinition) holder.getBeanDefinition();
			// Read before setBeanClass below, which replaces the bean class name with the
			// reference class.
			String interfaceName = definition.getBeanClassName();

			if (logger.isDebugEnabled()) {
				logger.debug("Creating dubbo reference with name '" + holder.getBeanName() + "' and '" + interfaceName
						+ "' service interface");
			}

			if (this.properties != null) {
				for (Map.Entry<String, Object> entry : this.properties.entrySet()) {
					definition.getPropertyValues().add(entry.getKey(), entry.getValue());
				}
			}
			// Added after the configured properties, so an "id" or "interface" entry among them is
			// replaced by these values.
			definition.getPropertyValues().add("id", holder.getBeanName());
			definition.getPropertyValues().add("interface", interfaceName);
			if (this.beanClass != null) {
				definition.setBeanClass(this.beanClass);
			}
			// No autowiring: the reference gets only the property values set here.
			definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_NO);

			if (this.addToConfig) {
				// the interface is served remotely here: mark it as consumer side
				StaticContext.addConsumer(loadClass(interfaceName));
			}
		}
	}

	/**
	 * Only interfaces are candidates.
	 */
	@Override
	protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
		// isIndependent admits top-level and static nested interfaces, not inner ones.
		return beanDefinition.getMetadata().isInterface() && beanDefinition.getMetadata().isIndependent();
	}

	/**
	 * A candidate must carry the gateway annotation and must not be excluded from RPC (an
	 * interface marked @RPCExclude is never published remotely, its local implementation stays in
	 * use).
	 */
	@Override
	protected boolean checkCandidate(String beanName, BeanDefinition beanDefinition) throws IllegalStateException {
		// Checked here and not only in the filters, so @Gateway is required even when other
		// filters let an interface in.
		if (!hasGatewayAnnotation(beanName, beanDefinition)) {
			return false;
		}
		Class<?> cls = loadClass(beanDefinition.getBeanClassName());
		if (cls.getAnnotation(RPCExclude.class) != null) {
			return false;
		}
		// The parent skips a name already registered with a compatible definition and throws on a
		// conflicting one.
		return super.checkCandidate(beanName, beanDefinition);
	}

	protected boolean hasGatewayAnnotation(String beanName, BeanDefinition beanDefinition) {
		Class<?> beanClass = loadClass(beanDefinition.getBeanClassName());
		// Only annotations declared on the interface itself count; @Gateway on a parent interface
		// does not.
		Gateway[] gateways = beanClass.getDeclaredAnnotationsByType(Gateway.class);
		return gateways != null && gateways.length > 0;
	}

	private Class<?> loadClass(String className) {
		try {
			// Classes come from the resource loader's class loader. A class that cannot be found
			// fails the scan with a RuntimeException.
			return ClassUtils.forName(className, getResourceLoader().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

}
