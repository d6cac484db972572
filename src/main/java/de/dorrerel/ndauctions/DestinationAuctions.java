/*
 * Serves as the mod's entry point: the mod loader builds it with the mod event bus and container,
 * it calls Nd.registerPermissions, then logs where the config and saved data live.
 */
package de.dorrerel.ndauctions;

import com.mojang.logging.LogUtils;

import de.dorrerel.ndauctions.mc.Nd;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * The mod's entry point.
 */
@Mod(DestinationAuctions.MOD_ID)
public final class DestinationAuctions {

    public static final String MOD_ID = "ndauctions";

    public static final Logger LOGGER = LogUtils.getLogger();

    public DestinationAuctions(IEventBus modBus, ModContainer container) {
        Nd.registerPermissions();
        // Both placeholders take MOD_ID, giving for example config/ndauctions/ and
        // <world>/ndauctions/.
        LOGGER.info("Destination Auctions loaded - config in config/{}/, the book "
                + "in <world>/{}/", MOD_ID, MOD_ID);
    }
}
