// Small working replacement for MaterialShowcaseView (not served here): a rectangle highlight of a given size.
package uk.co.deanwild.materialshowcaseview.shape

class RectangleShape(override val width: Int, override val height: Int) : Shape
