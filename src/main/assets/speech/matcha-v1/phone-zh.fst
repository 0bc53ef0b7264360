placeholder for the offline TTS engine stand-in (stubs/sherpa-onnx): phone-zh.fst
