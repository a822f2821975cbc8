/*
 * Checks the bot's license with a remote server and keeps the list of domains the bot may visit.
 * The single instance that getInstance creates on first call loads an RSA key from private.key.
 * Both register and check build a JSON object from license.key plus local and public network
 * addresses, encrypt it with that key and post it as the form field "d". check also sends the run
 * time, decrypts the reply and, when the echoed time matches, stores the returned domains sorted.
 * verify then accepts a URL only if its host is one of those domains or a subdomain of one, so
 * check must run before verify gives true.
 */
package com.evvavia.bots.base;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BotLicense {

    protected static final String EVVAVIA_LICENSE_REGISTER = "http://licensing.example:8080/register";
    protected static final String EVVAVIA_LICENSE_CHECKER = "http://licensing.example:8080/checker";

    protected static final String PRIVATE_KEY_FILE = "private.key";
    protected static final String LICENSE_KEY_FILE = "license.key";

    protected static final String EXTERNAL_URL_1 = "http://checkip.amazonaws.com/";
    protected static final String EXTERNAL_URL_2 = "http://iframe.ip138.com/ic.asp";
    /**
     * The COMMENTS flag makes the regex ignore the space, so this matches a bare dotted quad and
     * captures it as group "ip".
     */
    protected static final Pattern IP_PATTERN = Pattern.compile("(?<ip> \\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})", Pattern.DOTALL | Pattern.MULTILINE | Pattern.COMMENTS | Pattern.CASE_INSENSITIVE);

    /**
     * Null until check runs; after that it is sorted and holds no duplicates.
     */
    protected ArrayList<String> domains;
    protected PrivateKey key;

    protected static BotLicense instance;

    /**
     * Fails, and leaves no instance stored, if private.key cannot be read or parsed.
     */
    private BotLicense() throws IOException, ClassNotFoundException, NoSuchAlgorithmException, InvalidKeySpecException {
        this.readPrivateKeyFromFile();
    }

    protected static BotLicense getInstance() throws IOException,
                                                     ClassNotFoundException,
                                                     NoSuchAlgorithmException,
                                                     InvalidKeySpecException {
        if (instance == null) {
            instance = new BotLicense();
        }
        return instance;
    }

    /**
     * Expects two serialized BigInteger objects in the file, modulus first and exponent second;
     * any other order or type fails with a cast or key-spec exception.
     */
    protected final void readPrivateKeyFromFile() throws IOException, ClassNotFoundException, NoSuchAlgorithmException, InvalidKeySpecException {

        // Read Private Key.
        InputStream in = new FileInputStream(PRIVATE_KEY_FILE);
        try (ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(in))) {
            BigInteger modulus = (BigInteger) oin.readObject();
            BigInteger exponent = (BigInteger) oin.readObject();
            // Get Private Key
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus, exponent);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            this.key = fact.generatePrivate(keySpec);
        }

    }

    /**
     * Uses the provider's default mode and padding for "RSA" with the private key; input longer
     * than the key allows makes doFinal throw IllegalBlockSizeException.
     */
    protected byte[] rsaEncrypt(byte[] data) throws IOException, NoSuchAlgorithmException, ClassNotFoundException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, this.key);

        byte[] cipherData = cipher.doFinal(data);

        return cipherData;
    }

    /**
     * Decrypts with the same private key, so it expects data produced with the matching public
     * key.
     */
    protected byte[] rsaDecrypt(byte[] data) throws IOException, NoSuchAlgorithmException, ClassNotFoundException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, this.key);

        byte[] cipherData = cipher.doFinal(data);

        return cipherData;
    }

    /**
     * Puts the whole text of license.key, read as UTF-8, under "l"; a missing file throws
     * IOException.
     */
    protected JSONObject getLicenseKey() throws IOException {
        JSONObject obj = new JSONObject();
        obj.put("l", FileUtils.readFileToString(new File(LICENSE_KEY_FILE), "utf-8"));
        return obj;
    }

    /**
     * Adds "m", the MAC of the first interface that is up, not loopback, not virtual and has a
     * hardware address, written as dash-joined hex pairs such as 00-1A-2B-3C-4D-5E; "i", an IPv4
     * address from an interface without a MAC; and "e", the public address.
     */
    protected void getServerInfo(JSONObject obj) throws UnknownHostException, SocketException, MalformedURLException, IOException {

        //get serverInfo - ip and hardware mac address
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        while (nets.hasMoreElements()) {
            NetworkInterface network = nets.nextElement();
            if (!network.isUp() || network.isLoopback() || network.isVirtual()) {
                continue;
            }
            byte[] mac = network.getHardwareAddress();
            // An interface without a hardware address only gives its first non-loopback IPv4
            // address; a later such interface overwrites "i".
            if (mac == null) {
                Enumeration<InetAddress> addrs = network.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress current_addr = addrs.nextElement();
                    if (!current_addr.isLoopbackAddress()) {
                        if (current_addr instanceof Inet4Address) {
                            obj.put("i", current_addr.getHostAddress());
                            break;
                        }
                    }
                }
                continue;
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            obj.put("m", sb.toString());
            // The scan stops at the first interface with a MAC, so later interfaces are never
            // examined.
            break;
        }

        //get serverInfo - public ip address
        URL whatismyip = new URL(EXTERNAL_URL_1);
        // The first service's first line is stored as is; on IOException the second service is
        // read, only its first line is searched with IP_PATTERN, and "e" stays unset if nothing
        // matches. An error from the second service propagates to the caller.
        try {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(whatismyip.openStream()))) {
                obj.put("e", in.readLine());
            }
        } catch (IOException ex) {
            //Second try
            whatismyip = new URL(EXTERNAL_URL_2);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(whatismyip.openStream()))) {
                Matcher m = IP_PATTERN.matcher(in.readLine());
                if (m.find()) {
                    obj.put("e", m.group("ip"));
                }
            }
        }


    }

    /**
     * Builds a new client for each call and posts message as the single UTF-8 form field "d"; it
     * returns the body decoded as UTF-8, or null when the response has no entity. The status code
     * is not checked.
     */
    protected String request(String urlStr, String message) throws MalformedURLException, IOException {
        HttpClient httpclient = HttpClientBuilder.create().build();

        HttpPost httppost = new HttpPost(urlStr);

        List<NameValuePair> params = new ArrayList<>(1);
        params.add(new BasicNameValuePair("d", message));

        httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        HttpResponse response = httpclient.execute(httppost);
        HttpEntity entity = response.getEntity();

        if (entity != null) {
            try (InputStream input = entity.getContent()) {
                return IOUtils.toString(IOUtils.toByteArray(input), "utf-8");
            }
        }

        return null;
    }

    protected boolean isRegistering(String[] args) {
        // True only when the first argument is exactly "r".
        return (args != null && args.length > 0 && "r".equals(args[0]));
    }

    /**
     * Returns true when the reply's "s" equals "1" in any case; unlike check, the reply is parsed
     * as plain JSON without decryption.
     */
    protected boolean register() throws IOException, NoSuchAlgorithmException, ClassNotFoundException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, ParseException {
        JSONObject obj = this.getLicenseKey();
        this.getServerInfo(obj);

        String message = obj.toString();
        message = new String(this.rsaEncrypt(message.getBytes("utf-8")), "utf-8");

        message = this.request(EVVAVIA_LICENSE_REGISTER, message);

        obj = (JSONObject) new JSONParser().parse(message);
        return ("1".equalsIgnoreCase((String) obj.get("s")));
    }

    protected void check() throws IOException, NoSuchAlgorithmException, ClassNotFoundException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, ParseException, java.text.ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The run date from BotRunEntity is sent as "c" and later compared with the reply's "t";
        // both pass through the same second-precision format.
        Date currentTime = new Date(BotRunEntity.getInstance().getRunDate());

        JSONObject obj = this.getLicenseKey();
        this.getServerInfo(obj);
        obj.put("c", sdf.format(currentTime));

        String message = obj.toString();
        message = new String(this.rsaEncrypt(message.getBytes("utf-8")), "utf-8");

        message = this.request(BotLicense.EVVAVIA_LICENSE_CHECKER, message);

        message = new String(this.rsaDecrypt(message.getBytes("utf-8")), "utf-8");

        obj = (JSONObject) new JSONParser().parse(message);
        Date responseTime = sdf.parse((String) obj.get("t"));
        // If the echoed time differs, the text becomes empty and splits to a single empty string,
        // which verify skips, so no host is accepted.
        message = (currentTime.equals(responseTime)) ? (String) obj.get("d") : "";

        String[] domainStrs = message.split(",");
        domains = new ArrayList<>();
        for (String domain : domainStrs) {
            // Inserting at -(index + 1) keeps the list sorted and drops repeats; for example
            // "b,a,b" yields [a, b].
            int index = Collections.binarySearch(domains, domain);
            if (index < 0) {
                domains.add(-(index + 1), domain);
            }
        }
    }

    protected boolean verify(URL url) {
        if (domains != null) {
            String host = url.getHost().toLowerCase();
            for (String domain : domains) {
                if (!domain.isEmpty()
                        && (host.equals(domain) || host.endsWith("." + domain))) {
                    return true;
                }
            }
        }
        return false;
    }

}
