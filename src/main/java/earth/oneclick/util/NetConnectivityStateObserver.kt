package earth.oneclick.util
