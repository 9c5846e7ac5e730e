/*
 * Unlocks the data-encryption key at Spring Boot startup. A hex token from the first argument is
 * AES-decrypted with a key derived from the host MAC address and checked for freshness. The
 * password inside it then opens the key file, and the resulting key is stored in DekManager.
 * Failures stop the process except on Windows, and LogManager.save then records START_PROCESS.
 */
package com.cytalix.keymanager;

import com.belrovel.frame.crypto.Crypto;
import com.cytalix.keymanager.logs.LogManager;
import com.cytalix.keymanager.util.DekInfoFileCreator;
import com.cytalix.keymanager.util.DekManager;
import com.cytalix.keymanager.util.MacAddressInfo;

import java.io.File;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class AppStartOption implements CommandLineRunner {
    Logger                            logger     = LoggerFactory.getLogger(AppStartOption.class);

    @Autowired
    LogManager logManager;

    /**
     * Spring calls this after the context, including DBConfig's DataSource, has been built; args
     * are the ones main passes to SpringApplication.run, so args[0] is the same token main stored
     * as kekpassword.
     */
    @Override
    public void run(String... args) throws Exception {
        // Application 시작시 수행 주체
        try {
            logger.error("======================================시작 준비 시작=======================================");
            String mc = new MacAddressInfo().getMacAddress();
            logger.info("mac :::::::::::::::::::::::::::::::::::::::::::::");
            //SHA-256을 이용해서 mac 주소를 128bit 키로 가공 한다. 
            String password = null;
            byte[] k = new byte[16];
            // The AES key is the first 16 bytes of SHA-256 over the MAC string, so the token
            // decrypts only on a host reporting the same MAC.
            System.arraycopy(Crypto.cryptonizor.sha256(mc.getBytes()), 0, k, 0, 16);
            
            // 타임스템프 + '-' + password
            String tpassword = new String(Crypto.cryptonizor.decAes(k, DekManager.getIV(), Hex.decodeHex(args[0])));
            logger.info("in :::::::::::::::::::::::::::::::::::::::::::::");
            // The age limit is 1000*60*3 = 180000 ms: a token issued at 1000 and checked at 181001
            // is 180001 ms old and times out. A token without '-' makes substring throw and lands
            // in the catch.
            if (System.currentTimeMillis() - Long.parseLong(tpassword.substring(0, tpassword.indexOf("-"))) > (1000 * 60 * 3)) {
                logger.error("password timeout error!!!!!");
                if (!isWindows()) {
                    System.exit(0); // 동작을 멈춘다.
                }
            }
            // Everything after the first '-' is the password, so the password itself may contain
            // dashes.
            password = tpassword.substring(tpassword.indexOf("-") + 1);
            logger.info("p :::::::::::::::::::::::::::::::::::::::::::::");
            if (password == null) {
                logger.error("======================================PASSWORD NULL =======================================");                
                System.exit(0);
            }
            if (!new File(KeymanagerApplication.DEKINFO_PATH).exists()) {
                logger.error("No key File error!!!!!!:" + KeymanagerApplication.DEKINFO_PATH);
                if (!isWindows()) {
                    System.exit(0);
                }
            } else {
                byte[] dek = new DekInfoFileCreator().getDek(password);
                
                logger.info("dek :::::::::::::::::::::::::::::::::::::::::::::");
                // DekManager keeps the key for the rest of the application.
                DekManager.setDEK(dek);
            }
            logger.error("======================================시작 준비 끝=======================================");
        } catch (Exception e) {
            logger.error("======================================시작 준비 실패=======================================", e);
            if (!isWindows()) {
                System.exit(0);
            }
        }
        // Also reached on Windows after failures, since the exits are skipped there.
        logManager.save(LogManager.START_PROCESS);
    }
    /**
     * Read once at class initialization; any os.name containing "win" counts as Windows.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();
    private static boolean isWindows() {
        return (OS.indexOf("win") >= 0);
    }
}
