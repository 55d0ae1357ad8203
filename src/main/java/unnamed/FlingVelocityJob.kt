/*
 * Packs vX into the high 32 bits and vY into the low, then runs a fling with them.
 */
package unnamed

suspend fun ScrollNode.flingVelocityJob(vX: Float, vY: Float) {
    val physics = this.physics

    val velocity = (vX.toRawBits().toLong() shl 32) or (vY.toRawBits().toLong() and 0xFFFFFFFFL)
    FlingRunner.run(physics, velocity)
}
