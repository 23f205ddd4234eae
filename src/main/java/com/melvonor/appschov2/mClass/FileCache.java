/*
 * Stores single-line strings as files in the app cache directory. Each file is named by its key,
 * or by the key's MD5 hex digest when hashed is true. writeCache copies the previous content into
 * a sibling file with the suffix _old before it overwrites the entry. readCache returns the first
 * line and treats entries older than a given age as absent, and isCached and cacheLastModified
 * check the same paths. Callers must pass the same hashed flag to every method for a given key,
 * since hashed and unhashed keys name different files.
 */
package com.melvonor.appschov2.mClass;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileCache {

    private static String logTag = FileCache.class.getSimpleName();

    /**
     * Returns false instead of throwing when the path cannot be built or checked.
     */
    public static Boolean isCached(Context context, String key, boolean hashed){
        Boolean result = false;

        try {
            File tmp;
            if(hashed)
                tmp=  new File(context.getCacheDir(), md5(key));
            else
                tmp = new File(context.getCacheDir(), key);

            if(tmp.exists()) result = true;

            return result;

        }catch (Exception e){
            e.printStackTrace();
            return result;
        }
    }

    /**
     * time is a maximum age in milliseconds, and 0 or less turns the age check off. Every failure,
     * whether expiry or a read error, reaches the caller as FileNotFoundException.
     */
    public static String readCache(Context context, String key, boolean hashed, long time) throws FileNotFoundException{
        try {
            if(hashed)
                key = md5(key);
            File tmp = new File(context.getCacheDir(), key);

            // The user_id and user_key entries skip the age check. E.g. with time 60000 and a file
            // last modified 90 seconds ago, lastModified + 60000 lies before now, so the entry
            // counts as missing.
            if(!(key.equals("user_id") || key.equals("user_key")) && time > 0) {

                if ((tmp.lastModified() + time < System.currentTimeMillis())) {
                    throw new FileNotFoundException();
                }

            }

            FileInputStream fIn = new FileInputStream(tmp);
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader buffreader = new BufferedReader(isr);
            // Only the first line is returned; an empty file gives null.
            // Closing the reader closes the file too.
            try {
                return buffreader.readLine();
            } finally {
                buffreader.close();
            }

        }catch (IOException e){
            e.printStackTrace();
            throw new FileNotFoundException();
        }
    }

    /**
     * Returns the digest as lowercase hex from BigInteger, which drops leading zeros, so a name
     * can be shorter than 32 characters. If MD5 or UTF-8 is unavailable, the input is returned
     * unchanged and used as the file name.
     */
    private static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();

            // Create Hex String
            BigInteger number = new BigInteger(1, messageDigest);

            return number.toString(16);
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Both files are created if missing and stamped with the current time before any writing. As a
     * result, the backup always shares the entry's new modification time.
     */
    public static void writeCache(Context context, String key, boolean hashed, String obj) throws IOException{

    if(hashed) key = md5(key);

        File tmp =  new File(context.getCacheDir(), key);
        File backupTmp = new File(context.getCacheDir(), key + "_old");

        if(!tmp.exists()){
            if(!tmp.createNewFile())
                Log.w(logTag, "Cannot create file : " + tmp.getName());
            else
                Log.i(logTag, "File exist : " + tmp.getAbsolutePath());
        }

        if(!backupTmp.exists()){
            if(!backupTmp.createNewFile())
                Log.w(logTag, "Cannot create file : " + backupTmp.getName());
            else
                Log.i(logTag, "File exist : " + backupTmp.getAbsolutePath());
        }

        if(!tmp.setLastModified(System.currentTimeMillis())) Log.w(logTag, "Cannot check file : " + tmp.getName());
        if(!backupTmp.setLastModified(System.currentTimeMillis())) Log.w(logTag, "Cannot check file : " + backupTmp.getName());


        // Copies the entry's current content into the _old file before it is overwritten. If
        // readCache throws, the exception is ignored and the backup keeps what it held.
        try{
            // key is already hashed at this point
            String alt = readCache(context, key, false, 0);
            FileOutputStream altofstream = new FileOutputStream(backupTmp);
            assert alt!= null;
            altofstream.write(alt.trim().getBytes());
            altofstream.close();
        }catch (Exception ignored){}


        // The new value is trimmed and written with the platform default charset, replacing the
        // earlier content. An IOException here propagates to the caller.
        FileOutputStream ofstream = new FileOutputStream(tmp);
        ofstream.write(obj.trim().getBytes());
        ofstream.close();
    }

    /**
     * Returns 0 when the file does not exist, as File.lastModified does, and also when building
     * the path fails.
     */
    public static long cacheLastModified(Context context, String key, boolean hashed){
        long result = 0;
        try {
            File tmp;
            if (hashed)
                tmp = new File(context.getCacheDir(), md5(key));
            else
                tmp = new File(context.getCacheDir(), key);
            result = tmp.lastModified();
        }catch (Exception e){
            e.printStackTrace();
            return result;
        }
        return result;
    }




}
