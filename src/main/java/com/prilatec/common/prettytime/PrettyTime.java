package com.prilatec.common.prettytime;

import java.util.Date;

public class PrettyTime {
    private final org.ocpsoft.prettytime.PrettyTime prettyTime = new org.ocpsoft.prettytime.PrettyTime();

    public String format(Date date) {
        return prettyTime.format(date);
    }
}
