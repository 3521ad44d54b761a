package cl.melnevex.acelera;

import com.bumptech.glide.module.AppGlideModule;

/**
 * {@link AppGlideModule} implementation for Acelera.
 */
public final class AceleraAppGlideModule extends AppGlideModule {}
