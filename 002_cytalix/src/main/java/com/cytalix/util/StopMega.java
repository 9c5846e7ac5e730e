/*
 * Stops all service processes by running the stopAll.sh script under the mega.home system
 * property, then waits before logging.
 */
package com.cytalix.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopMega {
    private static Logger logger = LoggerFactory.getLogger(StopMega.class);

    public static void stop() {
        String app_path = System.getProperty("mega.home", "/cytalix");
        String stop_script = "sh " + app_path + "/service/stopAll.sh";

        try {
            Runtime.getRuntime().exec(stop_script);
            // The script is launched without waiting for it to finish, so a fixed three-second
            // pause is used instead; its exit status is not checked.
            Thread.sleep(3000);
            logger.info("All Process id killed");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
