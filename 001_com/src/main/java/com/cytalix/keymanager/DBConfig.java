/*
 * Builds the application's MySQL DataSource. Off Windows, the kekpassword system property is
 * decrypted the same way as the startup token in AppStartOption. Its password unlocks the
 * data-encryption key, and that key decrypts the hex fields read from conf/dbinfo.cfg into
 * connection settings. On Windows fixed settings are used instead. Off Windows, failures stop the
 * process, and the key goes to DekManager.destoryVariable once it has been used.
 */
package com.cytalix.keymanager;

import com.belrovel.frame.crypto.Crypto;
import com.cytalix.keymanager.util.DekInfoFileCreator;
import com.cytalix.keymanager.util.DekManager;
import com.cytalix.keymanager.util.MacAddressInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DBConfig {
    Logger logger = LoggerFactory.getLogger(AppStartOption.class);
    private boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
    }

    /**
     * Created during context startup, before AppStartOption.run, so the token is checked here
     * first and again there, and both checks must fall inside the three-minute window.
     */
    @Bean
    public DataSource datasource() {
        if (!isWindows()) {
            byte[] dek = null;

            // DEKINFO_PATH must already be set by KeymanagerApplication.main; a null path would
            // make new File throw.
            if (!new File(KeymanagerApplication.DEKINFO_PATH).exists()) {
                logger.error("No key File error!!!!!!");
                System.exit(0);
            }

            try {
                // Set by main from args[0] in mode m; if it is absent, Hex.decodeHex fails and the
                // catch exits.
                String inpassword = System.getProperty("kekpassword");
                String password = null;
                String mc = new MacAddressInfo().getMacAddress();
                logger.info("mac :::::::::::::::::::::::::::::::::::::::::::::");
                byte[] k = new byte[16];
                System.arraycopy(Crypto.cryptonizor.sha256(mc.getBytes()), 0, k, 0, 16);
                // 타임스템프 + '-' + password
                String tpassword = new String(Crypto.cryptonizor.decAes(k, DekManager.getIV(), Hex.decodeHex(inpassword)));
                logger.info("in :::::::::::::::::::::::::::::::::::::::::::::");
                // Same 180000 ms freshness rule as AppStartOption; this branch runs only off
                // Windows, so the inner exit is taken on timeout.
                if (System.currentTimeMillis() - Long.parseLong(tpassword.substring(0, tpassword.indexOf("-"))) > (1000 * 60 * 3)) {
                    logger.error("password timeout error!!!!!");
                    if (!isWindows()) {
                        System.exit(0); // 동작을 멈춘다.
                    }
                }
                password = tpassword.substring(tpassword.indexOf("-") + 1);
                dek = new DekInfoFileCreator().getDek(password);                
            } catch (Exception e) {
                // dek is still null here if the failure came before getDek returned.
                DekManager.destoryVariable(dek);
                logger.error("dek extract error!!!!!!", e);
                System.exit(0);
            }
            // dek is handed on to datasource(dek), which releases it in its finally block.
            return datasource(dek);
        } else {
            // Windows uses fixed connection values and reads no key file.
            String url = "jdbc:mysql://203.0.113.10:3306/mega?serverTimezone=UTC&useUnicode=true&characterEncoding=UTF-8";
            String dbId = "dbuser";
            String dbPw = "<DB_PASSWORD>";
            return DataSourceBuilder
                    .create()
                    .url(url)
                    .username(dbId)
                    .password(dbPw)
                    .driverClassName("com.mysql.cj.jdbc.Driver")
                    .build();
        }
    }

    // conf/dbinfo.cfg 의 값을 dek 로 복호화해서 DataSource 를 만든다 (콘솔도 사용)
    public DataSource datasource(byte[] dek) {
            String dbDriver = "com.mysql.cj.jdbc.Driver";
            String dbIp = "";
            String dbPort = "";
            String dbName = "";
            String dbId = "";
            String dbPw = "";
            try {
                // getFile returns null on a read error, so the first get below throws and the
                // catch exits.
                Map<String, String> confMap = getFile();

                if (confMap.get("ip") != null) {
                    // Each value is the hex of AES ciphertext under dek and DekManager's IV, the
                    // form mode d in KeymanagerApplication produces with encAes.
                    byte dbip[] = Crypto.cryptonizor.decAes(dek, DekManager.getIV(), Hex.decodeHex(confMap.get("ip")));
                    dbIp = new String(dbip, "utf-8");
                } else {
                    dbIp = "127.0.0.1";
                }
                if (confMap.get("port") != null) {
                    byte dbport[] = Crypto.cryptonizor.decAes(dek, DekManager.getIV(), Hex.decodeHex(confMap.get("port")));
                    dbPort = new String(dbport, "utf-8");
                } else {
                    dbPort = "3306";
                }
                byte id[] = Crypto.cryptonizor.decAes(dek, DekManager.getIV(), Hex.decodeHex(confMap.get("id")));
                dbId = new String(id, "utf-8");
                byte pw[] = Crypto.cryptonizor.decAes(dek, DekManager.getIV(), Hex.decodeHex(confMap.get("pw")));
                dbPw = new String(pw, "utf-8");
                byte db[] = Crypto.cryptonizor.decAes(dek, DekManager.getIV(), Hex.decodeHex(confMap.get("db")));
                dbName = new String(db, "utf-8");

                String url = "jdbc:mysql://" + dbIp + ":" + dbPort + "/" + dbName + "?serverTimezone=UTC&useUnicode=true&characterEncoding=UTF-8";
                return DataSourceBuilder
                        .create()
                        .url(url)
                        .username(dbId)
                        .password(dbPw)
                        .driverClassName(dbDriver)
                        .build();
            } catch (Exception e) {
                logger.error("DB info 에러 : ", e);
                System.exit(0);
                // This only satisfies the return type; System.exit does not return normally.
                return null;
            } finally {
                // Runs after a successful build; on the error path System.exit keeps it from being
                // reached.
                DekManager.destoryVariable(dek);
            }
    }

    /**
     * Parses key=value lines of dbinfo.cfg into a map and returns null if the file cannot be read.
     * For example, "pw = 3fa1" stores pw as 3fa1. Only the text between the first and second '='
     * is kept as the value, and a repeated key keeps its last value.
     */
    public static Map getFile() {
        Map<String, String> confMap = new HashMap<>();
        BufferedReader br = null;
        try {
            // The appRoot default matches main's, so this resolves to the same file as
            // KeymanagerApplication.DBINFOFILE_PATH.
            File file = new File(System.getProperty("appRoot", "/cytalix") + "/conf/dbinfo.cfg");
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                String[] conf = line.split("=");
                // split drops trailing empty strings, so "id=" also yields one part and is
                // skipped.
                if (conf.length < 2) continue; // 빈 줄, '=' 없는 줄
                confMap.put(conf[0].trim(), conf[1].trim());
            }
            br.close();
            return confMap;
        } catch (Exception e) {
            LoggerFactory.getLogger(DBConfig.class).error("dbinfo.cfg 에러 : ", e);
            try{
                // br is null when the file failed to open; the resulting exception is swallowed
                // here.
                br.close();
            }catch(Exception c){
                
            }
            return null;
        }
    }
}
