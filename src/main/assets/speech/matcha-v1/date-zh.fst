placeholder for the offline TTS engine stand-in (stubs/sherpa-onnx): date-zh.fst
