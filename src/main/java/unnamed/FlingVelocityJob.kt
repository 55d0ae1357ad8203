package unnamed

suspend fun ScrollNode.flingVelocityJob(vX: Float, vY: Float) {
    val jp = this.physics

    // vX goes into the high 32 bits and vY into the low 32 bits.
    val l = (vX.toRawBits().toLong() shl 32) or (vY.toRawBits().toLong() and 0xFFFFFFFFL)
    FlingRunner.run(jp, l)
}
