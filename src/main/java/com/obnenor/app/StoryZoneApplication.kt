package com.obnenor.app

import android.app.Application
import com.squareup.moshi.Moshi
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber

/**
 * Plants the log tree and starts Koin, which hands Api and AppPreferences to the screens.
 */
class StoryZoneApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        startKoin {
            androidContext(this@StoryZoneApplication)
            modules(appModule)
        }
    }
}

val appModule = module {
    // The generated adapters are found through @JsonClass; these read the app's own value types.
    single {
        Moshi.Builder()
            .add(FontAdapter())
            .add(ColorAdapter())
            .add(AlignmentAdapter())
            .add(EffectAdapter())
            .add(PointAdapter())
            .build()
    }
    single {
        Retrofit.Builder()
            .baseUrl(androidContext().getString(R.string.api_base_url))
            .addConverterFactory(MoshiConverterFactory.create(get()))
            .build()
            .create(Api::class.java)
    }
    single { AppPreferences(androidContext()) }
}
