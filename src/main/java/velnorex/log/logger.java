package velnorex.log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Logger of the server, configured from the log4j.properties
 * that ships with the program
 */
public class logger {
    /** Whether log4j has already read log4j.properties*/
    private static boolean configurado = false;
    /** Instance of the Log4j object*/
    private Logger log;

    /**
     * Reads log4j.properties the first time it is called
     * @throws IOException when log4j.properties can't be read
     */
    public logger() throws IOException {
        synchronized (logger.class) {
            if (!configurado) {
                Properties propiedades = new Properties();
                try (InputStream in = logger.class.getResourceAsStream("/log4j.properties")) {
                    propiedades.load(in);
                }
                PropertyConfigurator.configure(propiedades);
                configurado = true;
            }
        }
        this.log = Logger.getLogger("velnorex");
    }

    /**
     * Returns the Log4j object
     * @return Logger
     */
    public Logger getLog() {
        return log;
    }
}
