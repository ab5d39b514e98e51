/*
 * Parses dotted version strings or numbers into integer parts and orders them part by part.
 * Missing trailing parts count as zero, so 2, 2.0 and 2.0.0 compare, test and hash as equal.
 */
package com.soltefen.mobile.config;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version> {

    public static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]+");
    public Integer[] parts;

    /**
     * @param obj Used for filters, this arguments could come as String or as number (for example 2.0 comes converted to number)
     * @return the parsed version
     */
    public static Version of(Object obj){
        if(obj instanceof String){
            return new Version((String)obj);
        }
        // Numbers go through toString, so the Double 2.0 becomes parts [2, 0]; any other type
        // fails the cast.
        return new Version(((Number)obj).toString());
    }

    public Version(String version) {

        String[] vals = version.split(Pattern.quote("."));
        this.parts = new Integer[vals.length];
        if(vals.length == 1){
            // A single segment is parsed strictly, so 10 works but 10a throws
            // NumberFormatException.
            this.parts[0] = Integer.parseInt(vals[0]);
            return;
        }
        for(int i =0; i < vals.length; i++){
            Matcher matcher = NUMBER_PATTERN.matcher(vals[i]);
            // Takes the first digit run that fits an int: 1-beta3 gives 1, and a segment with no
            // digits gives 0.
            while(matcher.find()){
                String number = matcher.group(0);
                try {
                    this.parts[i] = Integer.parseInt(number);
                    break;
                }
                catch (NumberFormatException e){
                    // just try to parse best we can - fallback to 0
                }
            }
            if(this.parts[i] == null){
                this.parts[i] = 0;
            }
        }
    }

    @Override
    public int compareTo(Version o) {
        int size = parts.length;
        Integer[] longer = parts;
        int scopeSign = 1;
        // size is the common length, and longer is the part array that may hold extra parts.
        // scopeSign makes extra nonzero parts count for whichever side owns them.
        if(parts.length >= o.parts.length){
            longer = parts;
            size = o.parts.length;
            scopeSign = 1;
        }
        else{
            longer = o.parts;
            scopeSign = -1;
            size = parts.length;
        }
        for(int i=0; i< size; i++){
            if(parts[i] > o.parts[i]){
                return 1;
            }
            else if (parts[i] < o.parts[i]){
                return -1;
            }
        }
        //if we arrived here - all entries we can try are the same
        for(int i=size; i < longer.length; i++){
            // Comparing 2.0.1 with 2 finds the first parts equal, then the extra nonzero 1 makes
            // 2.0.1 larger; 2.0.0 against 2 gives 0.
            if(longer[i] != 0){
                return 1 * scopeSign;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj){
        if (obj instanceof Version && this.compareTo((Version) obj) == 0){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode(){
        int len = parts.length;
        while(len > 0 && parts[len - 1] == 0){
            len--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, len));
    }



}
