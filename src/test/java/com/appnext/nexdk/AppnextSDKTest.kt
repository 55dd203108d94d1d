package com.appnext.nexdk

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class AppnextSDKTest {

    @Before
    fun setUp() {
        Sdk.fresh()
    }

    @Test
    fun initializeCreatesRepository() {
        val sdk = AppnextSDK.getInstance()
        assertFalse(sdk.isInitialized())
        sdk.initialize(Sdk.context)
        assertTrue(sdk.isInitialized())
        assertNotNull(sdk.sdkRepository)
    }
}
