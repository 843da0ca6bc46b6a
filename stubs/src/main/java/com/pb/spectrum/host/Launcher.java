// Stand-in for the Spectrum host platform: starts the platform stand-ins, loads the module's context and serves its @Manager resources.
package com.pb.spectrum.host;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.profiling.common.deployable.RulesDeploymentProvider;
import com.pb.spectrum.profiling.stats.StatisticsManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Launcher implements AutoCloseable {

    private final ConfigurableApplicationContext platformContext;
    private final ConfigurableApplicationContext moduleContext;
    private final HttpServer server;

    private Launcher() throws IOException {
        if (System.getProperty("g1.server.tmp.dir") == null) {
            System.setProperty("g1.server.tmp.dir", Files.createTempDirectory("spectrum").toString());
        }
        int port = Integer.parseInt(System.getProperty("spectrum.http.port", "8080"));
        platformContext = new ClassPathXmlApplicationContext("platform-context.xml");
        moduleContext = new ClassPathXmlApplicationContext(new String[]{"profiling-context.xml"}, platformContext);

        // the dataflow stand-in reaches the module's remote managers, as the real profiling stage does
        ProductJobExecutor productJobExecutor = platformContext.getBean(ProductJobExecutor.class);
        productJobExecutor.setStatisticsManager(moduleContext.getBean("PROF.StatisticsManager", StatisticsManager.class));
        productJobExecutor.setRulesDeploymentProvider(moduleContext.getBean(RulesDeploymentProvider.class));

        ResourceConfig resourceConfig = new ResourceConfig().register(JacksonFeature.class);
        for (Object bean : moduleContext.getBeansWithAnnotation(Manager.class).values()) {
            resourceConfig.registerInstances(bean);
        }
        server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"), resourceConfig);
    }

    public static Launcher start() throws IOException {
        return new Launcher();
    }

    public ConfigurableApplicationContext getModuleContext() {
        return moduleContext;
    }

    public ConfigurableApplicationContext getPlatformContext() {
        return platformContext;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        moduleContext.close();
        platformContext.close();
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = start();
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::close));
        System.out.println("Profiling module serving on http://127.0.0.1:" + launcher.getPort() + "/");
        Thread.currentThread().join();
    }
}
