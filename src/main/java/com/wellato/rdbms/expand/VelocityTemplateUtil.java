/*
 * Keeps one shared Velocity engine backed by a string resource loader, plus a per-dialect-class
 * cache of compiled expand templates. init creates the engine on first use, then reads the
 * dialect's template from the classpath, registers it in the string repository under the class's
 * simple name and compiles it. getQueryForRelatedEntities merges the cached template with
 * caller-supplied values and returns the text, so init must have run for that dialect class first.
 */
package com.wellato.rdbms.expand;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.database.DataBaseDialect;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;

public final class VelocityTemplateUtil {

    private static final Logger LOGGER = LogManager.getLogger(VelocityTemplateUtil.class);

    /**
     * Engine and repository are set together, only inside synchronized init.
     */
    private static VelocityEngine engine;
    /**
     * Keys are Class objects, so their equality is identity. Writes happen only under the init
     * lock; reads are unsynchronized, which the concurrent map allows.
     */
    private static volatile Map<Class<? extends DataBaseDialect>, Template> loadedExpandJSONQueryTemplates = new ConcurrentHashMap<>();
    private static StringResourceRepository repository;

    private VelocityTemplateUtil() {

    }

    /**
     * Repeat calls are cheap: the engine is built once and each dialect class is loaded only the
     * first time.
     */
    public static synchronized void init(DataBaseDialect dialect) throws DataAdapterException {
        engineNdRepoInit();
        populateExpandTemplateFor(dialect);
    }


    private static <T extends DataBaseDialect> void populateExpandTemplateFor(T dialect) throws DataAdapterException {
        // Keyed on the exact runtime class, so a dialect subclass needs its own template file.
        if(!loadedExpandJSONQueryTemplates.containsKey(dialect.getClass())){
            final String expandTemplateBody = getTemplateAsString(dialect.getClass());
            // The repository key is the simple name, the same name getTemplate then looks up.
            repository.putStringResource(dialect.getClass().getSimpleName(), expandTemplateBody);
            try {
                final Template template = engine.getTemplate(dialect.getClass().getSimpleName());
                loadedExpandJSONQueryTemplates.put(dialect.getClass(), template);
            } catch (Exception e) {
                LOGGER.error("Error while creating expand template", e);
                throw new DataAdapterException("Error while creating expand template", e);
            }

        }
    }

    private static void engineNdRepoInit() throws DataAdapterException {
        if(engine == null){
            engine = getVelocityEngine();
            // Fetched only after the engine is initialised, since the string loader creates its
            // default static repository during engine init.
            repository = StringResourceLoader.getRepository();
        }
    }

    public static String getQueryForRelatedEntities(Map<String, Object> objsForVelCtxt, DataBaseDialect dialect)
            throws DataAdapterException {
        VelocityContext velCtxt = new VelocityContext();
        // Every map entry becomes a context variable under its key.
        objsForVelCtxt.forEach(velCtxt::put);

        try (StringWriter writer = new StringWriter()) {
            loadedExpandJSONQueryTemplates.get(dialect.getClass()).merge(velCtxt, writer);
            return writer.toString();
        } catch (IOException e) {
            LOGGER.error("Error while executing template", e);
            throw new DataAdapterException("Error while executing template", e);
        }
    }

    private static VelocityEngine getVelocityEngine() throws DataAdapterException {

        Properties props = new Properties();
        props.setProperty("resource.loader", "string");
        props.setProperty("string.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.StringResourceLoader");
        // Local scope keeps references set inside a macro from leaking into the caller's context,
        // and the null setting lets #set assign null.
        props.put("velocimacro.context.localscope", "true");
        // These route Velocity's own logging to the log4j category named velocity.
        props.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
        props.put("runtime.log.logsystem.log4j.category", "velocity");
        props.put("runtime.log.logsystem.log4j.logger", "velocity");
        props.put("directive.set.null.allowed", "true");

        VelocityEngine velocityEngine = new VelocityEngine();
        try {
            velocityEngine.init(props);
        } catch (Exception e) {
            LOGGER.error("Error while instantiating velocity engine", e);
            throw new DataAdapterException("Error while instantiating velocity engine", e);
        }
        return velocityEngine;
    }

    private static String getTemplateAsString(Class<? extends DataBaseDialect> clazz) throws DataAdapterException {
        // The path is the dialect's simple name at the classpath root, e.g. MySQLDialect reads
        // /MySQLDialect_expand.vm, decoded as UTF-8.
        try (InputStreamReader stream = new InputStreamReader( VelocityTemplateUtil.class.getResourceAsStream("/"+clazz.getSimpleName()+"_expand.vm"), StandardCharsets.UTF_8)){
            return IOUtils.toString(stream);
        } catch (IOException e) {
            LOGGER.error("Error while reading the expand template", e);
            throw new DataAdapterException("Error while reading the expand template", e);
        }

    }

}
