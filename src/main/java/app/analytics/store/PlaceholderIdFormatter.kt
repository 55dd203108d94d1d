package app.analytics.store

// Maps each id to a "?" SQL placeholder.
internal val PlaceholderIdFormatter: (Long) -> CharSequence = { "?" }
