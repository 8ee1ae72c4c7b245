/*
 * Configures Logback at run time by feeding an XML raw resource to a JoranConfigurator bound to
 * SLF4J's logger context.
 */
package com.sollevel.logbackconfig;

import android.content.Context;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.sollevel.ResourceIds;

import org.slf4j.LoggerFactory;

public class LogbackInitializer
{
    public static void init(Context context)
    {
        // The cast requires Logback to be the SLF4J binding; otherwise it throws
        // ClassCastException.
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory(); 
        JoranConfigurator jc = new JoranConfigurator();
        jc.setContext(lc);
        try
        {
            jc.doConfigure(context.getResources().openRawResource(ResourceIds.RawIds.logback));
        }
        catch (JoranException e)
        {
            // A bad configuration is only printed and not rethrown, so init returns normally.
            e.printStackTrace();
        }
    }
}
