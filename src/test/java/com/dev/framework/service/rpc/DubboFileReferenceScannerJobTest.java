/*
 * Exports RpcFileServiceImpl over Dubbo on a free local port, then builds a bare annotation-config
 * context. That context registers DubboFileReferenceScannerConfigurer on the rpc package with a
 * direct url and check off. After refresh, the test checks four things: the @FileGateway interface
 * became a ReferenceBean under the name DubboUtils derives; RpcProbeService did not; StaticContext
 * marks the file service as consumer side; and the reference injected into Caller answers a remote
 * echo. The context is closed before the export is withdrawn.
 */
package com.dev.framework.service.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.config.spring.ReferenceBean;
import com.dev.framework.core.rpc.StaticContext;
import com.dev.framework.service.rpc.dubbo.DubboFileReferenceScannerConfigurer;
import com.dev.framework.service.rpc.dubbo.DubboUtils;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;

public class DubboFileReferenceScannerJobTest {

	public static class Caller {
		@Inject
		RpcFileService files;
	}

	@Test
	public void fileGatewaysUnderBasePackageBecomeInjectableReferences() throws Exception {
		int port = Dubbos.freePort();
		ServiceConfig<RpcFileService> service = Dubbos.export(RpcFileService.class, new RpcFileServiceImpl(), port, null, null);
		GenericApplicationContext context = new GenericApplicationContext();
		try {
			AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
			// Supplies the shared ApplicationConfig under the bean name application.
			context.getBeanFactory().registerSingleton("application", Dubbos.APP);
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("url", "dubbo://127.0.0.1:" + port);
			// check false keeps creation of the reference from failing when the provider cannot be
			// reached at that moment.
			properties.put("check", false);
			context.registerBeanDefinition("fileReferences", BeanDefinitionBuilder.genericBeanDefinition(DubboFileReferenceScannerConfigurer.class)
					.addPropertyValue("basePackage", "com.dev.framework.service.rpc").addPropertyValue("properties", properties).getBeanDefinition());
			context.registerBeanDefinition("caller", new RootBeanDefinition(Caller.class));
			context.refresh();

			String name = DubboUtils.getRefName(RpcFileService.class.getName());
			assertEquals("rpcFileService", name);
			// The "&" prefix returns the FactoryBean itself rather than the proxy it produces.
			assertTrue(context.getBean("&" + name) instanceof ReferenceBean);
			// a plain @Gateway is no file gateway
			assertFalse(context.containsBean(DubboUtils.getRefName(RpcProbeService.class.getName())));
			assertTrue(StaticContext.isConsumerSide(RpcFileService.class));
			assertEquals("echo:hi", context.getBean(Caller.class).files.echo("hi"));
		} finally {
			context.close();
			service.unexport();
		}
	}
}
