/*
 * A marker class with no fields; its type is the whole message.
 */
package earth.oneclick.event

class LocaleChangeEvent // 语言切换了
