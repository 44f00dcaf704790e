// Small working replacement for MaterialShowcaseView (not served here): the highlight shape drawn around a target.
package uk.co.deanwild.materialshowcaseview.shape

interface Shape {
    val width: Int
    val height: Int
}
