package cl.melnevex.acelera;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * {@link AppGlideModule} implementation for Acelera.
 */
@GlideModule
public final class AceleraAppGlideModule extends AppGlideModule {}
