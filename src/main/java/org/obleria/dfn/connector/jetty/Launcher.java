/*
 * Runs the connector as a standalone embedded Jetty server. start first reads the logback and
 * server settings from the etc folder below the user directory. It then installs the security
 * providers, opens the configured connectors and wires a servlet context with the DFN connector
 * servlet, static content, remote terminal access and a Jersey API guarded by a TLS client filter.
 * The database settings travel from server.conf to the context listener as init parameters, and
 * any failure during startup ends the process with exit code 1.
 */
package org.obleria.dfn.connector.jetty;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import de.cardcontact.opencard.web.RemoteTerminalServlet;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import jakarta.servlet.DispatcherType;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.Security;
import java.util.EnumSet;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.obleria.dfn.connector.DFNConnectorServlet;
import org.obleria.dfn.connector.DFNConnectorServletContextListener;
import org.obleria.pkiapi.EnforceTLSFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher 
{
	/**
	 * Static and null until loadConfig has set up logging, so that the logger is created only
	 * after the logback configuration is in place.
	 */
	static Logger log;
	Server server;
	/**
	 * Base folder for etc/, keystores and truststores; it comes from the USERDIR environment
	 * variable, or else from the JVM working directory.
	 */
	String userDir;
	/**
	 * Filled by loadConfig; configurePorts and initServer both read it, so loadConfig must run
	 * before them.
	 */
	Properties config = null;

	private Launcher() 
	{
		userDir = System.getenv("USERDIR");
		if (userDir == null)
			userDir = System.getProperty("user.dir");
	}

	/**
	 * Each name in the comma-separated server.ports list selects a group of keys. For example,
	 * server.ports=mainport,secure with server.secure.port=8443 and
	 * server.secure.keystore=etc/ks.p12 gives a plain connector for mainport and a TLS connector
	 * named secure on port 8443, whose keystore is read from userDir/etc/ks.p12.
	 */
	void configurePorts() throws Exception
	{
		String key = "server.ports";
		String list = config.getProperty(key);
		if (list == null)
			throw new Exception("Could not find property " + key + " with list of ports");
		// Names are not trimmed, so the list "a, b" looks up keys such as "server. b.port", with
		// the space included.
		String[] portlist = list.split("\\,");
		for (String portname: portlist) 
		{
			key = "server." + portname + ".port";
			String v = config.getProperty(key);
			if (v == null)
				throw new Exception("Could not find property " + key);
			// A non-numeric port throws NumberFormatException, which start turns into exit code 1.
			int port = Integer.parseInt(v);
			
			key = "server." + portname + ".host";
			v = config.getProperty(key);
			// This is null when no host key is set, and it is handed to setHost as is.
			String host = v;

			key = "server." + portname + ".keystore";
			v = config.getProperty(key);
			HttpConfiguration httpConfig = new HttpConfiguration();
			// The customizer is added on plain connectors too; on TLS connectors it puts TLS
			// session details, such as client certificates, on each request.
			httpConfig.addCustomizer(new SecureRequestCustomizer());
			HttpConnectionFactory http11 = new HttpConnectionFactory(httpConfig);
			ServerConnector scc;
			if (v == null)
			{
				// No keystore, plain http 
				scc = new ServerConnector(server, new ConnectionFactory[] { http11 });
			}
			else
			{
				// Create connection with TLS
				SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
				// Keystore and truststore paths are always resolved relative to userDir.
				sslContextFactory.setKeyStorePath(userDir + "/" + v);

				key = "server." + portname + ".keystorepassword";
				v = config.getProperty(key);
				sslContextFactory.setKeyStorePassword(v);
				
				key = "server." + portname + ".truststore";
				v = config.getProperty(key);
				if (v != null)
				{
					// Create connection with mutual TLS
					sslContextFactory.setTrustStorePath(userDir + "/" + v);
					
					key = "server." + portname + ".truststorepassword";
					v = config.getProperty(key);
					sslContextFactory.setTrustStorePassword(v);
					
					// We need client authentication, thus client has to present a client certificate
					sslContextFactory.setNeedClientAuth(true);
				}
				// The TLS factory is given http11's protocol as the next protocol, so decrypted
				// traffic is passed to the HTTP/1.1 factory listed after it.
				SslConnectionFactory tls = new SslConnectionFactory(sslContextFactory, http11.getProtocol());
				
				scc = new ServerConnector(server, new ConnectionFactory[] { tls, http11 });
			}
			scc.setPort(port);
			scc.setName(portname);
			scc.setHost(host);
			server.addConnector(scc);
		}
	}
	
	/**
	 * Replaces the current logback setup with the given XML file; parse errors are not thrown but
	 * collected in the context status and printed together with any warnings.
	 */
	static void initLogBack(String fname)
	{
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

	    try {
	        JoranConfigurator configurator = new JoranConfigurator();
	        configurator.setContext(context);
	        // Call context.reset() to clear any previous configuration, e.g. default
	        // configuration. For multi-step configuration, omit calling context.reset().
	        context.reset();
	        configurator.doConfigure(fname);
	    } catch (JoranException je) {
	        // StatusPrinter will handle this
	    }
	    StatusPrinter.printInCaseOfErrorsOrWarnings(context);
	}

	void loadConfig()
	{
		String fname = userDir + "/etc/logback.xml";
		File file = new File(fname);
		// Without a logback.xml, the root level is set to OFF, so every log call becomes a no-op.
		if (file.exists())
		{
			System.out.println("###" + fname);
			initLogBack(fname);
		}
		else
		{
			ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
			rootLogger.setLevel(Level.OFF);			
		}
		
		// The logger is taken only now, after the logging setup above has been decided.
		log = LoggerFactory.getLogger(Launcher.class);
		// Loading configuration
		
		config = new Properties();
		file = new File(userDir + "/etc/server.conf");
		// Any failure to open or parse server.conf, including a missing file, falls back to one
		// local plain HTTP port on 8080 and fixed database settings; entries loaded before a parse
		// error stay, and the defaults are put over them.
		try (FileInputStream fi = new FileInputStream(file))
		{
			config.load(fi);
		}
		catch (Exception e)
		{
			// Use default configuration
			System.out.println("Using default configuration\n");
			config.put("server.ports", "mainport");
			config.put("server.mainport.port", "8080");
			config.put("server.mainport.host", "127.0.0.1");
			config.put("database.url", "jdbc:mariadb://localhost:3306/exampledb");
			config.put("database.user", "foo");
			config.put("database.password", "foo");
		}
	}
	
	void initServer(String[] args) throws Exception
	{
		// Both providers are registered process-wide before any connector or servlet is created.
		Security.addProvider(new BouncyCastleProvider());
		
		SmartCardHSMProvider p = new SmartCardHSMProvider("SmartCardHSM", false);
		Security.addProvider(p);
		
		// The server must exist before configurePorts, because each connector is built around it.
		server = new Server();

		configurePorts();
		
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The listener's contextInitialized runs when server.start starts this context, which is
        // after the init parameters below have been set.
        context.addEventListener(new DFNConnectorServletContextListener());
		context.setContextPath("/");

		String webContent = null;
		// Locate the static folder within the webapp
		String userDir = System.getenv("USERDIR");
		if (userDir != null)
		{
			String fname = userDir + "/static";
			File file = new File(fname);
			if (file.exists())
				webContent = file.getAbsolutePath();
			context.setInitParameter("userDir", userDir);
		}

		// Static content is looked up in order: USERDIR/static, then the classpath resource
		// WebContent, then the working directory's static folder, but only when no WebContent
		// resource exists; sysDir is set only in that last case.
		URL url = Launcher.class.getClassLoader().getResource("WebContent");
		if (webContent == null && url != null)
			webContent = url.toExternalForm();
		if (url == null)
		{
			// Check if static content is contained in the installation folder
			String cwd = System.getProperty("user.dir");
			if (webContent == null && cwd != null)
			{
				String fname = cwd + "/static";
				File file = new File(fname);
				if (file.exists())
					webContent = file.getAbsolutePath();
			}
			context.setInitParameter("sysDir", cwd);
		}
		
		log.info("Setting resource base to " + webContent);
		// webContent stays null when none of the three locations exists.
		context.setResourceBase(webContent);

		server.setHandler(context);
		
		context.setInitParameter("standalone", "true");
		// Pass the database settings from the configuration to the context listener
		// as init parameters
		String[] copyParams = { "database.url", "database.user", "database.password" };
		for (String s: copyParams)
		{
			context.setInitParameter(s, config.getProperty(s));
		}
	
		// Requests under /dfnconnector/ go to the connector servlet, and its path info is the rest
		// of the path, such as /authenticate.
		context.addServlet(new ServletHolder(new DFNConnectorServlet()), "/dfnconnector/*");
		
        // Include session handler.
        SessionHandler sh = context.getSessionHandler();
        // The value is in seconds, so sessions expire after 30 minutes without requests.
        sh.setMaxInactiveInterval(1800);
		
	    // Include default servlet in order to serve static content
		ServletHolder h = new ServletHolder(new DefaultServlet());
		// Because it is mapped to /, this servlet only handles paths that no more specific mapping
		// claims.
		context.addServlet(h, "/");

		// Add servlet to access remote terminals remotely
		// This maps to the path /rt/*
		RemoteTerminalServlet rts = new RemoteTerminalServlet();
		context.addServlet(new ServletHolder(rts), "/rt/*");

		// Add filter to only allow authenticated and authorized clients access to
		// PKI related API
		EnforceTLSFilter enforceTLSFilter = new EnforceTLSFilter();
		String allowedclients = config.getProperty("server.allowedclients");
		if (allowedclients != null)
		{
			// Semicolon separated list of X.500 distinguished names
			String[] elements = allowedclients.split(";");
			for (String str: elements)
			{
				// A malformed name makes X500Principal throw IllegalArgumentException, which
				// aborts startup.
				enforceTLSFilter.addAuthorizedClient(new X500Principal(str));
			}
		}
	    context.addFilter(new FilterHolder(enforceTLSFilter), "/api/*", EnumSet.of(DispatcherType.REQUEST));
		
		// From here on, config names this Jersey ResourceConfig, which hides the Properties field
		// for the rest of the method.
		ResourceConfig config = new ResourceConfig();
		config.packages("org.obleria.pkiapi");
	    context.addServlet(new ServletHolder(new ServletContainer(config)), "/api/*");
	}
	
	void start(String[] args)
	{
		try
		{
			loadConfig();
			initServer(args);
			server.start();
			// join blocks the main thread until the server stops.
			server.join();
		}
		catch (Exception e)
		{
			// log is still null if the failure happened before loadConfig assigned it, so only the
			// stack trace is printed then.
			if (log != null)
				log.error("Problem starting server", e);
			e.printStackTrace();
			System.exit(1);
		}

	}
	
	public static void main(String[] args) 
	{
		Launcher launcher = new Launcher();
		launcher.start(args);
	}
}
