package dev.dorlevel.runemobile

// Default content type for list items: none.
class DefaultContentType : (HubRow) -> Any? {
    /**
     * Returns null for every row, so all items share one content type.
     */
    override fun invoke(item: HubRow): Any? {
        return null
    }
}
