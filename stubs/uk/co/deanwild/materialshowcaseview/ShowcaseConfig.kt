// Small working replacement for MaterialShowcaseView (not served here): settings shared by a showcase sequence.
package uk.co.deanwild.materialshowcaseview

class ShowcaseConfig {
    /** Delay in milliseconds before the first item of a sequence is shown. */
    var delay: Long = 0
}
