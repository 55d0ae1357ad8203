package unnamed

// The setter of a Boolean screen flag held in a MutableState.
fun setFlag(state: f11, value: Boolean) {
    state.value = value
}
