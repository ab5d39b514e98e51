package com.soltefen.mobile.config;

import static org.junit.Assert.assertEquals;

import com.soltefen.mobile.events.EventAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Loading a configuration derives its values and hands it to the listeners of its type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // keeps NBAppApplication's start-up (crash handler, server calls) out
public class ConfigurationManagerTest {

    @Test
    public void derivesValuesAndNotifiesListenersOfItsType() throws Exception {
        ConfigurationManager manager = new ConfigurationManager();
        List<Object> remoteLoads = new ArrayList<>();
        manager.addListener(new ConfigListener() {
            @Override
            public void load(ConfigNode config) {
                remoteLoads.add(config.getBoolean("monitorSession", true));
            }

            @Override
            public Collection<Integer> getConfigTypes() {
                return Collections.singletonList(0);
            }
        });
        String json = "{\"monitorSessionRatio\":0,\"excludedActions\":[\"Tap\",\"Nope\"],\"device\":\"{\\\"os\\\":1}\"}";
        manager.loadConfiguration(json, 1);
        assertEquals(0, remoteLoads.size());
        manager.loadConfiguration(json, 0);

        // a ratio of 0 never monitors the session
        assertEquals(Collections.singletonList(false), remoteLoads);
        assertEquals(Collections.singleton(EventAction.Tap), ConfigurationManager.configMap.get("excludedActions"));
        assertEquals(1, (int) manager.currentConfig.getOrDefault("device.os", 0));
    }
}
