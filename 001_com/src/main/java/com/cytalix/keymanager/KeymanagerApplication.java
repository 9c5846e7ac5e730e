/*
 * Command-line entry point that picks one task from the type system property: create the key file,
 * write encrypted database settings, encrypt an SSL certificate password, run KeymanagerStarter,
 * load the key, or start the Spring web server. It first fixes the key file and database settings
 * paths under the appRoot property. DBConfig and AppStartOption read these static fields, so they
 * must be set before Spring starts. Tasks d, s1 and k unlock the key with the host MAC address
 * string, and p passes that string to KeymanagerStarter.
 */
package com.cytalix.keymanager;

import com.belrovel.frame.crypto.Crypto;
import com.cytalix.keymanager.util.DBinfoFileCreator;
import com.cytalix.keymanager.util.DekInfoFileCreator;
import com.cytalix.keymanager.util.DekManager;
import com.cytalix.keymanager.util.KeymanagerStarter;
import com.cytalix.keymanager.util.MacAddressInfo;
import com.cytalix.keymanager.util.PasswordEncoder;

import java.io.File;

import org.apache.commons.codec.binary.Hex;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@ServletComponentScan
@SpringBootApplication
@EnableScheduling
public class KeymanagerApplication {
    /**
     * Null until main runs; both fields are assigned at its start.
     */
    public static String DBINFOFILE_PATH = null;
    public static String DEKINFO_PATH    = null;

    public static void main(String[] args) {
        // Type
        // c: 키 파일 생성; d: db 정보 생성; s1: ssl 인증서 패스워드 암호화; p: KeymanagerStarter 실행; k: dek 가져오기; m: 웹 서버 실행

        String AppRoot = System.getProperty("appRoot", "/cytalix");
        // Silences loggers under the ch.qos.logback package through Spring's logging.level
        // property.
        System.setProperty("logging.level.ch.qos.logback", "OFF");
        System.setProperty("libdir", AppRoot + "/keymanager/lib");
        DBINFOFILE_PATH = AppRoot + "/conf/dbinfo.cfg";
        DEKINFO_PATH = AppRoot + "/keymanager/config/dekinfo.cfg"; // DEK 파일의 위치

        // An unknown or absent type matches no branch, so main returns without doing anything.
        if ("c".equals(System.getProperty("type"))) {
            if (!new File(DEKINFO_PATH).getParentFile().exists()) {
                new File(DEKINFO_PATH).getParentFile().mkdirs();
            }
            if (!new File(DBINFOFILE_PATH).getParentFile().exists()) {
                new File(DBINFOFILE_PATH).getParentFile().mkdirs();
            }

            try {
                // An existing key file is never overwritten.
                if (!new File(DEKINFO_PATH).exists()) {
                    String dekKey = null;
                    try {
                        // Without arguments dekKey stays null, and createWithDek receives null.
                        dekKey = args[0];
                    } catch (Exception ignored) {
                    }
                    new DekInfoFileCreator().createWithDek(dekKey);
                } else {
                    System.out.println("키파일 이미 존재함");
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("키파일 생성 실패!!!");
            }
        } else if ("d".equals(System.getProperty("type"))) {
            try {
                // The arguments are id, pw, db, ip and port, in that order; fewer than five throws
                // and prints the failure message.
                String id = args[0];
                String pw = args[1];
                String db = args[2];
                String ip = args[3];
                String port = args[4];
                // The MAC address string itself is the password that unlocks the key file here.
                String password = new MacAddressInfo().getMacAddress();
                byte[] dek = null;
                if (!new File(DEKINFO_PATH).exists()) {
                    System.out.println("키파일이 존재하지 않습니다.");
                    System.exit(0);
                } else {
                    dek = new DekInfoFileCreator().getDek(password);
                }
                // Each value is AES-encrypted with the key and DekManager's IV, then hex-encoded,
                // which is the form DBConfig.datasource(dek) reverses with Hex.decodeHex and
                // decAes.
                id = Hex.encodeHexString(Crypto.cryptonizor.encAes(dek, DekManager.getIV(), id.getBytes()));
                pw = Hex.encodeHexString(Crypto.cryptonizor.encAes(dek, DekManager.getIV(), pw.getBytes()));
                db = Hex.encodeHexString(Crypto.cryptonizor.encAes(dek, DekManager.getIV(), db.getBytes()));
                ip = Hex.encodeHexString(Crypto.cryptonizor.encAes(dek, DekManager.getIV(), ip.getBytes()));
                port = Hex.encodeHexString(Crypto.cryptonizor.encAes(dek, DekManager.getIV(), port.getBytes()));
                new DBinfoFileCreator().create(id, pw, db, ip, port);
                DekManager.destoryVariable(dek);
                System.out.println("db 파일 생성 완료");
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("db 파일 생성 실패!!!");
            }
        } else if ("s1".equals(System.getProperty("type"))) {
            try {
                String password = args[0];
                String dekpassword = new MacAddressInfo().getMacAddress();
                byte[] dek = null;
                if (!new File(DEKINFO_PATH).exists()) {
                    System.out.println("키파일이 존재하지 않습니다.");
                    System.exit(0);
                } else {
                    // The key is unlocked with the MAC string, as in mode d.
                    dek = new DekInfoFileCreator().getDek(dekpassword);
                }
                new PasswordEncoder().encode(AppRoot, dek, password);
                DekManager.destoryDek();
                System.out.println("ssl 인증서 패스워드 암호화 성공");
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("ssl 인증서 패스워드 암호화 실패");
            }
        } else if ("p".equals(System.getProperty("type"))) {
            String password = null;
            try {
                // If the MAC lookup throws, KeymanagerStarter.start receives null as the password.
                password = new MacAddressInfo().getMacAddress();
            } catch (Exception ignored) {

            }
            new KeymanagerStarter().start(AppRoot, password);
        } else if ("k".equals(System.getProperty("type"))) {
            try {
                String password = new MacAddressInfo().getMacAddress();
                // The returned key is discarded; this only runs getDek with the MAC password and
                // prints any exception.
                new DekInfoFileCreator().getDek(password);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("m".equals(System.getProperty("type"))) {
            // These properties set JSP view resolution, HTTP port 8660 and SSL off before Spring
            // reads its configuration.
            System.setProperty("spring.mvc.view.prefix", "/WEB-INF/jsp/");
            System.setProperty("spring.mvc.view.suffix", ".jsp");
            System.setProperty("server.port", "8660");
            System.setProperty("server.ssl.enabled", "false");
            // The first argument is required: it is the hex token DBConfig decrypts from
            // kekpassword. args also reach AppStartOption.run through SpringApplication.run, so
            // both read the same token. If it is missing, this line throws before Spring starts.
            System.setProperty("kekpassword", args[0]);
            // 시작 중 System.exit 가 Spring 종료 hook 과 교착되지 않도록
            System.setProperty("spring.main.register-shutdown-hook", "false");
            SpringApplication.run(KeymanagerApplication.class, args);
        } 
    }


    public static byte[] makeKek(String password) {
        return null;
    }
}
