package unnamed

typealias em = y70
