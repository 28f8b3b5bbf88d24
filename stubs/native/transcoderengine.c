/*
 * STAND-IN for the native transcoder engine (a host library that is not rebuilt here).
 * Every native method of com.lanteza.wms.transcoder.model.TranscoderSessionNative is forwarded to the static
 * method of the same name in com.lanteza.stubs.TranscoderEngineStub (which hands frames through without encoding),
 * with the calling object as first argument. Generated from the native declarations of TranscoderSessionNative.
 * A call whose Java method is not found answers 1 (an error); audioDecoderIsFirstFrameDecoded answers 0 (not decoded).
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libtranscoderengine.so transcoderengine.c
 * (TranscoderEngineStub.install() does this and loads the result.)
 */
#include <jni.h>

static jclass stubClass(JNIEnv *env)
{
	static jclass cls = NULL;
	if (cls == NULL)
	{
		jclass local = (*env)->FindClass(env, "com/lanteza/stubs/TranscoderEngineStub");
		if (local == NULL)
			return NULL;
		cls = (jclass)(*env)->NewGlobalRef(env, local);
	}
	return cls;
}

static jmethodID stubMethod(JNIEnv *env, const char *name, const char *sig)
{
	jclass cls = stubClass(env);
	if (cls == NULL)
		return NULL;
	return (*env)->GetStaticMethodID(env, cls, name, sig);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_nativeInitialize__(JNIEnv *env, jobject self)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "nativeInitialize", "(Ljava/lang/Object;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_createInstance__(JNIEnv *env, jobject self)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "createInstance", "(Ljava/lang/Object;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_destroyInstance__J(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "destroyInstance", "(Ljava/lang/Object;J)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_getLicenseChallenge__JLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "getLicenseChallenge", "(Ljava/lang/Object;JLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_setLicenseResponse__JJ(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "setLicenseResponse", "(Ljava/lang/Object;JJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_vodTranscodeFrames__JLcom_lanteza_wms_transcoder_model_TranscoderNativeVODTranscoderSettings_2_3Lcom_lanteza_wms_transcoder_model_TranscoderPacket_2Ljava_util_List_2(JNIEnv *env, jobject self, jlong a0, jobject a1, jobject a2, jobject a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "vodTranscodeFrames", "(Ljava/lang/Object;JLcom/lanteza/wms/transcoder/model/TranscoderNativeVODTranscoderSettings;[Lcom/lanteza/wms/transcoder/model/TranscoderPacket;Ljava/util/List;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderCreate__JJJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoDecoderCreate", "(Ljava/lang/Object;JJJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderCreate__JJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoDecoderCreate", "(Ljava/lang/Object;JJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderBuffersCreate__JJ(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoDecoderBuffersCreate", "(Ljava/lang/Object;JJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderBufferGetVideoFrame__JJLcom_lanteza_wms_transcoder_model_TranscoderNativeVideoFrame_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoDecoderBufferGetVideoFrame", "(Ljava/lang/Object;JJLcom/lanteza/wms/transcoder/model/TranscoderNativeVideoFrame;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderBufferSetOverlayVideoFrame__JJLcom_lanteza_wms_transcoder_model_TranscoderNativeVideoFrame_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoDecoderBufferSetOverlayVideoFrame", "(Ljava/lang/Object;JJLcom/lanteza/wms/transcoder/model/TranscoderNativeVideoFrame;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderSetGPUID__JJ(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoDecoderSetGPUID", "(Ljava/lang/Object;JJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderSetParameterValues__J_3Lcom_lanteza_wms_transcoder_model_TranscoderNativeParameterValue_2(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoDecoderSetParameterValues", "(Ljava/lang/Object;J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderGetParameterValues__J_3Lcom_lanteza_wms_transcoder_model_TranscoderNativeParameterValue_2(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoDecoderGetParameterValues", "(Ljava/lang/Object;J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderInitialize__J(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoDecoderInitialize", "(Ljava/lang/Object;J)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderDecodeCodecConfig__J_3BJJ(JNIEnv *env, jobject self, jlong a0, jobject a1, jlong a2, jlong a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoDecoderDecodeCodecConfig", "(Ljava/lang/Object;J[BJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderAddFrame__J_3BJJJJ(JNIEnv *env, jobject self, jlong a0, jobject a1, jlong a2, jlong a3, jlong a4, jlong a5)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoDecoderAddFrame", "(Ljava/lang/Object;J[BJJJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderDecode__JJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoDecoderDecode", "(Ljava/lang/Object;JJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderTransferFrame__JJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoDecoderTransferFrame", "(Ljava/lang/Object;JJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetsCreate__JJ(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderBufferSetsCreate", "(Ljava/lang/Object;JJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferAdd__JJJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3, jlong a4, jobject a5)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderBufferAdd", "(Ljava/lang/Object;JJJJJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferAdd__JJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3, jobject a4)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderBufferAdd", "(Ljava/lang/Object;JJJJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3, a4);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferGetVideoFrame__JJJLcom_lanteza_wms_transcoder_model_TranscoderNativeVideoFrame_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jobject a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderBufferGetVideoFrame", "(Ljava/lang/Object;JJJLcom/lanteza/wms/transcoder/model/TranscoderNativeVideoFrame;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetOverlayVideoFrame__JJJLcom_lanteza_wms_transcoder_model_TranscoderNativeVideoFrame_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jobject a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderBufferSetOverlayVideoFrame", "(Ljava/lang/Object;JJJLcom/lanteza/wms/transcoder/model/TranscoderNativeVideoFrame;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetCrop__JJ_3J(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderBufferSetCrop", "(Ljava/lang/Object;JJ[J)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetSourceRect__JJ_3J(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderBufferSetSourceRect", "(Ljava/lang/Object;JJ[J)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetPadding__JJ_3J(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderBufferSetPadding", "(Ljava/lang/Object;JJ[J)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetDestinationRect__JJ_3J(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderBufferSetDestinationRect", "(Ljava/lang/Object;JJ[J)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderAdd__JJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jobject a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderAdd", "(Ljava/lang/Object;JJJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetDefaults__JJJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderSetDefaults", "(Ljava/lang/Object;JJJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetBitrate__JJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderSetBitrate", "(Ljava/lang/Object;JJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetFrameSize__JJJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderSetFrameSize", "(Ljava/lang/Object;JJJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetKeyFrameFollow__JJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderSetKeyFrameFollow", "(Ljava/lang/Object;JJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetFrameRate__JJD(JNIEnv *env, jobject self, jlong a0, jlong a1, jdouble a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderSetFrameRate", "(Ljava/lang/Object;JJD)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetGPUID__JJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderSetGPUID", "(Ljava/lang/Object;JJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderGetParameterValues__JJ_3Lcom_lanteza_wms_transcoder_model_TranscoderNativeParameterValue_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderGetParameterValues", "(Ljava/lang/Object;JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetParameterValues__JJ_3Lcom_lanteza_wms_transcoder_model_TranscoderNativeParameterValue_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderSetParameterValues", "(Ljava/lang/Object;JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderInitialize__JJ(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderInitialize", "(Ljava/lang/Object;JJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderAddFrame__JJJJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3, jlong a4)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderAddFrame", "(Ljava/lang/Object;JJJJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3, a4);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderGetEncodedFrames__JJLjava_util_List_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "videoEncoderGetEncodedFrames", "(Ljava/lang/Object;JJLjava/util/List;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderCreate__JJJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderCreate", "(Ljava/lang/Object;JJJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderCreate__JJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderCreate", "(Ljava/lang/Object;JJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderSetParameterValues__J_3Lcom_lanteza_wms_transcoder_model_TranscoderNativeParameterValue_2(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderSetParameterValues", "(Ljava/lang/Object;J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetParameterValues__J_3Lcom_lanteza_wms_transcoder_model_TranscoderNativeParameterValue_2(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderGetParameterValues", "(Ljava/lang/Object;J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderInitialize__J(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderInitialize", "(Ljava/lang/Object;J)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeCodecConfig__J_3BJJ(JNIEnv *env, jobject self, jlong a0, jobject a1, jlong a2, jlong a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderDecodeCodecConfig", "(Ljava/lang/Object;J[BJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderIsFirstFrameDecoded__J(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderIsFirstFrameDecoded", "(Ljava/lang/Object;J)J");
	if (mid == NULL)
		return 0;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeFirstFrame__J_3BJJ(JNIEnv *env, jobject self, jlong a0, jobject a1, jlong a2, jlong a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderDecodeFirstFrame", "(Ljava/lang/Object;J[BJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeFrame__J_3BJJJJ(JNIEnv *env, jobject self, jlong a0, jobject a1, jlong a2, jlong a3, jlong a4, jlong a5)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderDecodeFrame", "(Ljava/lang/Object;J[BJJJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderResetDecodedFrameState__J(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderResetDecodedFrameState", "(Ljava/lang/Object;J)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetSampleRate__JLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderGetSampleRate", "(Ljava/lang/Object;JLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetChannels__JLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderGetChannels", "(Ljava/lang/Object;JLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderBuffersCreate__JJ(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderBuffersCreate", "(Ljava/lang/Object;JJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderBuffersAllocate__JJJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioDecoderBuffersAllocate", "(Ljava/lang/Object;JJJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderAdd__JJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jobject a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioEncoderAdd", "(Ljava/lang/Object;JJJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetSampleRate__JJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioEncoderSetSampleRate", "(Ljava/lang/Object;JJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetChannels__JJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioEncoderSetChannels", "(Ljava/lang/Object;JJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetQuality__JJD(JNIEnv *env, jobject self, jlong a0, jlong a1, jdouble a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioEncoderSetQuality", "(Ljava/lang/Object;JJD)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetBitrate__JJJ(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioEncoderSetBitrate", "(Ljava/lang/Object;JJJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetParameterValues__JJ_3Lcom_lanteza_wms_transcoder_model_TranscoderNativeParameterValue_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioEncoderSetParameterValues", "(Ljava/lang/Object;JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderGetParameterValues__JJ_3Lcom_lanteza_wms_transcoder_model_TranscoderNativeParameterValue_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioEncoderGetParameterValues", "(Ljava/lang/Object;JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderInitialize__JJ(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioEncoderInitialize", "(Ljava/lang/Object;JJ)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderGetHeaders__JJLjava_util_List_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioEncoderGetHeaders", "(Ljava/lang/Object;JJLjava/util/List;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderAddSampleBuffer__JJJLjava_util_List_2(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jobject a3)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "audioEncoderAddSampleBuffer", "(Ljava/lang/Object;JJJLjava/util/List;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_getLogStatements__JLjava_util_List_2(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID mid = NULL;
	if (mid == NULL)
		mid = stubMethod(env, "getLogStatements", "(Ljava/lang/Object;JLjava/util/List;)J");
	if (mid == NULL)
		return 1;
	return (*env)->CallStaticLongMethod(env, stubClass(env), mid, self, a0, a1);
}
