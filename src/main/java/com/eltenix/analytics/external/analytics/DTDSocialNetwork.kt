/*
 * Represents a social network by a short code string and exposes a fixed set of shared instances
 * through companion getters. Because the constructor is internal, code outside the module can only
 * obtain these predefined networks. toString prefixes the code with a label.
 */
package com.eltenix.analytics.external.analytics

/**
 * The name is fixed at construction and is the only state, so every instance carries one
 * unchanging code.
 */
class DTDSocialNetwork internal constructor(val name: String) {

    companion object {
        
        /**
         * These getters have no backing field and read the private constant on each call. A plain
         * initializer here would run before FACEBOOK below is assigned and would capture null.
         */
        val facebook: DTDSocialNetwork
            get() = FACEBOOK
        
        val vkontakte: DTDSocialNetwork
            get() = VKONTAKTE
        
        val twitter: DTDSocialNetwork
            get() = TWITTER
        
        val googleplus: DTDSocialNetwork
            get() = GOOGLEPLUS
        
        val whatsapp: DTDSocialNetwork
            get() = WHATSAPP
        
        val viber: DTDSocialNetwork
            get() = VIBER
        
        val evernote: DTDSocialNetwork
            get() = EVERNOTE
        
        val googlemail: DTDSocialNetwork
            get() = GOOGLEMAIL
        
        val linkedin: DTDSocialNetwork
            get() = LINKEDIN
        
        val pinterest: DTDSocialNetwork
            get() = PINTEREST
        
        val reddit: DTDSocialNetwork
            get() = REDDIT
        
        val renren: DTDSocialNetwork
            get() = RENREN
        
        val tumblr: DTDSocialNetwork
            get() = TUMBLR
        
        val qzone: DTDSocialNetwork
            get() = QZONE
        /**
         * Each instance is created once, so a getter always returns the same object. No equals
         * override is defined, so comparison is by identity. That works because each network has a
         * single instance.
         */
        private val FACEBOOK = DTDSocialNetwork("fb")
        private val VKONTAKTE = DTDSocialNetwork("vk")
        private val TWITTER = DTDSocialNetwork("tw")
        private val GOOGLEPLUS = DTDSocialNetwork("gp")
        private val WHATSAPP = DTDSocialNetwork("wp")
        private val VIBER = DTDSocialNetwork("vb")
        private val EVERNOTE = DTDSocialNetwork("en")
        private val GOOGLEMAIL = DTDSocialNetwork("gm")
        private val LINKEDIN = DTDSocialNetwork("in")
        private val PINTEREST = DTDSocialNetwork("pi")
        private val REDDIT = DTDSocialNetwork("rt")
        private val RENREN = DTDSocialNetwork("rr")
        private val TUMBLR = DTDSocialNetwork("tb")
        private val QZONE = DTDSocialNetwork("qq")
    }

    /**
     * Shows only the code after a label, for example Name:fb for facebook.
     */
    override fun toString(): String {
        return "Name:$name"
    }
}
