/*
 * Renders the query for expanded related entities from one Velocity template read from the
 * classpath. init must succeed before getQueryForRelatedEntities is called, because it creates the
 * shared static engine and template. It builds the engine with the string resource loader, stores
 * the template text in that loader's repository under a fixed name, and compiles it. Each query
 * call then merges the table metadata and the alias context into that one compiled template.
 */
package com.wellato.rdbms.mysql.expand;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.model.QueryFieldMapContext;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;

public final class VelocityTemplateUtil {
    private static final String ALIAS_BEAN = "aliasBean";
    private static final String EXPAND_TEMPLATE_PATH = "/expand_stable1.vm";
	private static final String CURRENT_TABLE_FOR_VELOCITY = "currentTable";
    private static final String EXPAND_TEMPLATE = "expandTemplate";
    private static final Logger LOGGER = Logger.getLogger(VelocityTemplateUtil.class);
	/**
	 * Set at the start of the first init and reset to false if init fails, so that a later call
	 * retries the whole setup.
	 */
	private static final AtomicBoolean isInitialize = new AtomicBoolean(false);
	private static VelocityEngine engine;
	private static Template expandTemplate;
    
    private VelocityTemplateUtil() {
        super();
    }

	public static synchronized void init() throws DataAdapterException {
		try {
			// getAndSet lets only the first caller load the template; a later call waits on the
			// lock until that caller has finished, then returns at once.
			if (!isInitialize.getAndSet(true)) {
				engine = getVelocityEngine();
				String expandTemplateBody = getTemplateAsString();
				StringResourceRepository repository = StringResourceLoader.getRepository();
				// The engine uses only the string loader, so the template can be found only by the
				// name under which its text is stored here.
				repository.putStringResource(EXPAND_TEMPLATE, expandTemplateBody);
				try {
					expandTemplate = engine.getTemplate(EXPAND_TEMPLATE);
				} catch (Exception e) {
					LOGGER.error("Error while creating expand template", e);
					throw new DataAdapterException("Error while creating expand template", e);
				}
			}
		} catch (DataAdapterException e) {
			isInitialize.set(false);
			throw e;
		}
	}

	public static String getQueryForRelatedEntities(AnnotatedTable hierarchicalMeta, QueryFieldMapContext fieldsMapContext)
			throws DataAdapterException {
        VelocityContext velCtxt = new VelocityContext();
        // The metadata and alias context are exposed to the template under the names currentTable
        // and aliasBean.
        velCtxt.put(CURRENT_TABLE_FOR_VELOCITY, hierarchicalMeta);
		velCtxt.put(ALIAS_BEAN, fieldsMapContext);

        try (StringWriter writer = new StringWriter();) {
			// expandTemplate stays null until init has completed without error.
			expandTemplate.merge(velCtxt, writer);
			return writer.toString();
        } catch (IOException e) {
			LOGGER.error("Error while executing template", e);
			throw new DataAdapterException("Error while executing template", e);
        }
    }

	private static VelocityEngine getVelocityEngine() throws DataAdapterException {
		Properties props = new Properties();
        // Templates are resolved by name from StringResourceLoader's repository rather than from
        // files, which is the repository init fills.
        props.setProperty("resource.loader", "string");
        props.setProperty("string.resource.loader.class", "org.apache.velocity.runtime.resource.loader.StringResourceLoader");
        // Local scope keeps a #set inside a macro from changing the caller's context, and allowing
        // null in #set assigns null instead of keeping the earlier value.
        props.put("velocimacro.context.localscope", "true");
		// Velocity's own log output goes through log4j under the velocity category.
		props.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
        props.put("runtime.log.logsystem.log4j.category", "velocity");
        props.put("runtime.log.logsystem.log4j.logger", "velocity");
        props.put("directive.set.null.allowed", "true");
        VelocityEngine engine = new VelocityEngine();
        try {
			engine.init(props);
		} catch (Exception e) {
			LOGGER.error("Error while instantiating velocity engine", e);
			throw new DataAdapterException("Error while instantiating velocity engine", e);
		}
		return engine;
	}

	private static String getTemplateAsString() throws DataAdapterException {
		// The template is read as UTF-8 from the classpath root.
		try (InputStreamReader stream = new InputStreamReader(VelocityTemplateUtil.class.getResourceAsStream(EXPAND_TEMPLATE_PATH),
				StandardCharsets.UTF_8);) {
			return IOUtils.toString(stream);
		} catch (IOException e) {
			LOGGER.error("Error while reading the expand template", e);
			throw new DataAdapterException("Error while reading the expand template", e);
		}
	}

}
