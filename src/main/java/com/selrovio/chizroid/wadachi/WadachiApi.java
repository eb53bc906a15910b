/*
 * Asks a remote HTTP endpoint for entries near a latitude/longitude and turns its tab-separated
 * text reply into WadachiEntry objects. findNearby builds the URL, fetches the bytes, and throws
 * IOException on a null result or an "ERROR" reply. It returns an empty list for "NOPOS" or
 * "NOREP", and otherwise parses the reply line by line.
 */
package com.selrovio.chizroid.wadachi;

import android.text.TextUtils;
import android.util.Log;

import app.ui.ImageLoader2;
import com.selrovio.chizroid.WadachiListAct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** サーバへ問い合わせる */
public final class WadachiApi {

    // id=(数字)が含まれる。
    private final static Pattern pidN=Pattern.compile("id=(\\d+)",Pattern.CASE_INSENSITIVE);

    public static List<WadachiEntry> findNearby(float n,float e,float range) throws IOException{
        List<WadachiEntry> resList=new ArrayList<>();

        String url="http://map.cyclekikou.net/api/chizroid.php?latlon="+n+","+e;
        // The range parameter is sent only when it is positive, so zero or a negative value leaves
        // it out of the query.
        if(range>0f)url+="&range="+range;
        logDebug(url);
        byte[] result=ImageLoader2.fetchBytes(url);
        if(result==null) throw new IOException();
        // The bytes are decoded with the platform default charset.
        String sr=new String(result);
        if(WadachiListAct.debug){
            // ログには先頭1000文字まで
            logDebug(sr.length()>1000?sr.substring(0, 1000):sr);
        }

        if(sr.equals("ERROR")){
            throw new IOException();
        }
        else if(sr.equals("NOPOS")){
            return resList;
        }
        else if(sr.equals("NOREP")){
            return resList;
        }
        else{
            String[]lines=sr.split("\n");
            for(String line:lines){
                String tl=line.trim();
                if(TextUtils.isEmpty(tl))continue;
                WadachiEntry entry=new WadachiEntry();

                String[]cs=tl.split("\t");
                // A line needs at least five tab-separated fields (title, subtitle, date, url,
                // description). Extra fields are ignored, and shorter lines are skipped without
                // logging.
                if(cs.length>4){
                    entry.title=cs[0].trim();
                    entry.subtitle=cs[1].trim();
                    entry.date=cs[2].trim();
                    entry.url=cs[3].trim();
                    entry.description=cs[4].trim();

                    // id=(数字)が含まれる。
                    Matcher m=pidN.matcher(entry.url);
                    // Only entries whose url yields a numeric id are kept. The match ignores case,
                    // so "...?ID=42&x" gives id "42".
                    if(m.find()){
                        entry.id=m.group(1);
                        logDebug("id="+entry.id);
                        resList.add(entry);
                    }
                    else{
                        logDebug("id not found:"+entry.url);  //続行
                    }
                }
            }
        }
        logDebug("resList.size()="+resList.size());
        return resList;
    }

    private static void logDebug(String s){
        if(WadachiListAct.debug)Log.d("**chiz WadachiApi", s);
    }

}
