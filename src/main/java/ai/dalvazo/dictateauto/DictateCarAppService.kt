package ai.dalvazo.dictateauto

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/** Entry point Android sends to find our Car App component. */
class DictateCarAppService : CarAppService() {

    // Accepts connections from the known car hosts; debuggable builds accept any host.
    override fun createHostValidator(): HostValidator =
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // Any host may bind, but only when the build is debuggable.
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            // Release builds accept only the hosts in the library's sample allowlist array; other
            // hosts are rejected.
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }

    /**
     * Each car connection gets a new session instance.
     */
    override fun onCreateSession(): Session = DictateSession()
}
