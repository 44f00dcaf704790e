/*
 * Supplies the SystemVol held by the global application instance, read anew on each call.
 */
package evbetra.app.speakerlouder90.activities

import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.vol_util.SystemVol

internal object AppSystemVolume : () -> SystemVol {
    override fun invoke(): SystemVol = ApplicationGlobal.instance.systemVolume
}
