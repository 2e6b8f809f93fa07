/*
 * Package-private helpers for the device checks that MainActivity runs: reading the app's signing
 * certificates and hashing their public keys, scheduling a one-shot background directory listing,
 * and searching a shell command's output for a mount entry. Strings such as the certificate type,
 * digest algorithm, command, path and separators come from StringLookup by index. hasMountEntry
 * relies on runShellCommandLines to turn the command output into lines, and isSignedWithKnownKey
 * relies on getPublicKeyHash. The checked exceptions each path can raise are caught, so callers
 * get a plain value or no lines instead of an exception.
 */
package co.solnomex.stoop.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import strings.StringLookup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

final class IntegrityUtils {

    /**
     * Asks PackageManager for the signing certificates with GET_SIGNATURES and parses each one
     * through the certificate factory type named by lookup 16, then hashes its public key. A
     * certificate that fails to parse is skipped, and an unknown package name ends the whole loop
     * in the outer catch.
     */
    static Boolean isSignedWithKnownKey(Context mContext) {
        try {
            PackageInfo info = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigArr = info.signatures;
            for (Signature sig : sigArr) {
                byte[] certbytes = sig.toByteArray();
                InputStream inputStream = new ByteArrayInputStream(certbytes);
                X509Certificate cert;
                try {
                    CertificateFactory certFactory;
                    certFactory = CertificateFactory.getInstance(StringLookup.get(16));
                    cert = (X509Certificate) certFactory.generateCertificate(inputStream);
                    String hash = getPublicKeyHash(cert.getPublicKey());
                    StringLookup.get(17);
                    StringLookup.get(18);
                    (new Object[1])[0] = hash;
                } catch (CertificateException e) {
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Digests the key's encoded bytes with the algorithm named by lookup 14 and Base64-encodes
     * them with NO_WRAP, so the result has no line breaks. If the algorithm is unavailable, it
     * returns the lookup 15 string instead of throwing.
     */
    private static String getPublicKeyHash(PublicKey key) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(StringLookup.get(14));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return StringLookup.get(15);
        }
        return new String(Base64.encode(digest.digest(key.getEncoded()), Base64.NO_WRAP));
    }

    /**
     * Each call makes its own Timer, which starts its own background thread, and schedules one run
     * 2000 ms later. The three calls in MainActivity.onCreate therefore queue independent scans.
     */
    static void scheduleFileScan() {
        Timer timer = new Timer();

        TimerTask task;

        task = new TimerTask() {
            @Override
            public void run() {
                // The task runs once, so its timer ends with it.
                timer.cancel();
                // listFiles returns null when the path is not a readable directory, so the task
                // ends there without iterating.
                final File file = new File(StringLookup.get(26));
                final File[] files = file.listFiles();
                if (files == null) {
                    return;
                }
                for (File f : files) {
                    f.getName();
                }
            }
        };

        timer.schedule(task, 2000);
    }

    /**
     * Returns true as soon as any output line contains findStr wrapped by the lookup 22 and 23
     * strings. With no output lines, for example after an exec failure, it returns false.
     */
    static boolean hasMountEntry(final String findStr) {
        for (String line : runShellCommandLines()) {
            if (line.contains(StringLookup.get(22) + findStr + StringLookup.get(23))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the whole command output as a single token, then splits it with the lookup separator.
     * Returns no lines on an I/O error or empty output.
     */
    private static String[] runShellCommandLines() {
        try {
            // exec with a single String splits the lookup 19 command on whitespace. An IOException
            // from starting it goes to the catch below and yields an empty array.
            final Process process = Runtime.getRuntime().exec(StringLookup.get(19));
            final InputStream inputStream = process.getInputStream();

            if (inputStream != null) {
                try {
                    // next() blocks until the delimiter or end of stream, so the process is
                    // destroyed only after its output has been read. Empty output makes next()
                    // throw NoSuchElementException, which the catch below handles.
                    return new Scanner(inputStream).useDelimiter(StringLookup.get(20)).next().split(StringLookup.get(21));
                } finally {
                    // Also closes the output stream the Scanner reads.
                    process.destroy();
                }
            }
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
        }

        return new String[0];
    }
}
