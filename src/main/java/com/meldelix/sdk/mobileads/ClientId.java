/*
 * Groups numeric client ids into device categories. findByIntValue returns the first constant
 * whose list contains the value, or Unknown, so 490 gives AndroidTablet and 7 gives Unknown.
 */
package com.meldelix.sdk.mobileads;

import java.util.Arrays;
import java.util.List;

public enum ClientId {
    Unknown(-1),
    AndroidPhone(3, 489, 498),
    AndroidTablet(13, 24, 490, 500, 501);

    private final List<Integer> values;

    ClientId(Integer... values){
        this.values = Arrays.asList(values);
    }

    public List<Integer> getValues(){
        return values;
    }

    public static ClientId findByIntValue(int value){
        for (ClientId clientId : ClientId.values()){
            if (clientId.getValues().contains(value)){
                return clientId;
            }
        }
        return Unknown;
    }

    }
